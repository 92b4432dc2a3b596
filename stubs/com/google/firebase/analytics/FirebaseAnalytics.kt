// Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry serves: logs each
// event and keeps it in loggedEvents for tests; appInstanceId is an id made once per install.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAnalytics private constructor(private val context: Context) {

    val appInstanceId: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE)
            val id = prefs.getString("app_instance_id", null)
                ?: UUID.randomUUID().toString().replace("-", "").also {
                    prefs.edit().putString("app_instance_id", it).apply()
                }
            return Tasks.forResult(id)
        }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name $params")
        loggedEvents.add(name to params)
    }

    companion object {
        val loggedEvents: MutableList<Pair<String, Bundle?>> = mutableListOf()

        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics(context.applicationContext)
    }
}
