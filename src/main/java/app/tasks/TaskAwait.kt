/*
 * Turns a Play Services Task into a suspending call. A task that has already finished is resolved
 * at once. Otherwise the coroutine suspends until the task's completion listener resumes it. A
 * failed task rethrows its exception, and a cancelled task becomes a CancellationException or a
 * cancelled continuation.
 */
package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T {
    // A null token source means cancelling the awaiting coroutine does not cancel the task itself.
    return awaitInternal(this, null)
}

private suspend fun <T> awaitInternal(
    task: Task<T>,
    cancellationTokenSource: CancellationTokenSource?,
): T {
    // fast path
    if (task.isComplete) {
        // The exception is checked before isCanceled, so a failed task throws its own exception.
        val e = task.exception
        return if (e == null) {
            if (task.isCanceled) {
                throw CancellationException("Task $task was cancelled normally.")
            } else {
                task.result
            }
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener(DirectExecutor, { finishedTask ->
            val e = finishedTask.exception
            if (e == null) {
                if (finishedTask.isCanceled) {
                    cont.cancel()
                } else {
                    cont.resume(finishedTask.result)
                }
            } else {
                cont.resumeWithException(e)
            }
        })

        if (cancellationTokenSource != null) {
            cont.invokeOnCancellation {
                cancellationTokenSource.cancel()
            }
        }
    }
}
