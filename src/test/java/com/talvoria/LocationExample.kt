/*
 * Walks the module through a whole session in the order JavaScript and the activity would use:
 * status query, a permission request the user grants, start, five fixes one second apart, then
 * stop. Each step idles the main looper so queued work is finished before the next step. At the
 * end the events are printed in the order they were emitted.
 */
package com.talvoria

import android.app.Notification
import android.content.pm.PackageManager.PERMISSION_GRANTED

import com.facebook.react.bridge.PromiseImpl

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: does React Native's part, as JavaScript and Android would, and prints what the
 * JavaScript side receives. Run it with `mvn -B test -Dtest=LocationExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LocationExample {
    @Test
    fun run() {
        val harness = ModuleHarness()
        val module = harness.module
        module.getAuthorizationStatus(PromiseImpl({ println("getAuthorizationStatus: ${it[0]}") }, {}))
        harness.idle()

        // The user grants the request; MainActivity hands the answer on to the module.
        module.requestAuthorization()
        harness.idle()
        val request = shadowOf(harness.activity).lastRequestedPermission
        // The shadow only records the request, so the permission is granted on the application to
        // make later checks see it.
        shadowOf(harness.application).grantPermissions(*request.requestedPermissions)
        // Does what MainActivity's forwarding would do, using the request's own code and
        // permissions.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        harness.idle()

        module.startUpdating()
        harness.idle()
        // Robolectric records the start but does not run the service, so the recorded intent is
        // used to build and start one by hand.
        val intent = shadowOf(harness.application).nextStartedService
        val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} - ${notification.extras.getString(Notification.EXTRA_TEXT)}")

        // Walking north about 11 m a second; the third fix is under 5 m from the second.
        val base = System.currentTimeMillis()
        val latitudes = listOf(52.5200, 52.5201, 52.52012, 52.5202, 52.5203)
        // The times are 1000 ms apart, matching the one-second clock step that feed takes on each
        // call.
        latitudes.forEachIndexed { i, latitude -> harness.feed(latitude, 13.405, base + i * 1000) }
        module.stopUpdating()
        harness.idle()

        // Each entry is an event name and its payload, in the order the stub context received
        // them.
        harness.context.events.forEach { (name, params) -> println("$name $params") }
    }
}
