package app.tasks

import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskAwaitTest {
    @Test
    fun completedTasksGiveTheirResultOrThrow() = runBlocking {
        assertEquals("done", Tasks.forResult("done").await())
        val failure = runCatching { Tasks.forException<String>(IllegalStateException("boom")).await() }
        assertEquals("boom", failure.exceptionOrNull()!!.message)
        val cancelled = runCatching { Tasks.forCanceled<String>().await() }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
    }

    @Test
    fun pendingTasksResumeFailOrCancelLater() = runBlocking {
        val later = TaskCompletionSource<Int>()
        val waiting = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { later.task.await() }
        later.setResult(7)
        assertEquals(7, waiting.await())

        val failing = TaskCompletionSource<Int>()
        val failed = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { runCatching { failing.task.await() } }
        failing.setException(IllegalArgumentException("late"))
        assertEquals("late", failed.await().exceptionOrNull()!!.message)

        val token = CancellationTokenSource()
        val cancelling = TaskCompletionSource<Int>(token.token)
        val cancelled = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { cancelling.task.await() }
        token.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(runCatching { cancelled.await() }.exceptionOrNull() is CancellationException)
    }
}
