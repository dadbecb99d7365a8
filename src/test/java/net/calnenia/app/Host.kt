/*
 * What a device does around the app and Robolectric leaves out, shared by the tests and the start.
 */
package net.calnenia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts WorkManager as the manifest's start-up provider does on a device (Robolectric runs no
 * declared provider), dropping the one that an earlier test of this JVM started.
 */
fun startWorkManager(context: Context) {
    val configuration = Configuration.Builder().build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
}

/** Answers the activity's pending runtime-permission prompt, as the user would. */
fun answerPermissionPrompt(activity: Activity, allow: Boolean) {
    val prompt = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
    val permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (allow) shadowOf(activity.application).grantPermissions(*permissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
}

fun idleMainLooper(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Waits up to 10 s for work on another thread, running the main looper meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleMainLooper(50)
        Thread.sleep(50)
    }
}
