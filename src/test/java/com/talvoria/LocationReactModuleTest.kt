/*
 * Drives LocationReactModule through ModuleHarness and checks what it emits and asks for. The
 * areas covered are the authorization status before and after a grant, permission results filtered
 * by request code, start and stop with the foreground service, and which GPS fixes are stored and
 * counted. Each test sees the context's events list, which records every emitted event in order.
 * Most steps idle the main looper before they assert.
 */
package com.talvoria

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager.GPS_PROVIDER

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationReactModuleTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh harness and an
     * empty events list.
     */
    private val harness = ModuleHarness()
    /**
     * This is the same list the stub context appends to, so clearing it here also clears what
     * later asserts read.
     */
    private val events = harness.context.events

    /**
     * The expected statistics event, built as a JavaOnlyMap so that assertEquals can compare it by
     * contents with the emitted payload.
     */
    private fun statistics(currentSpeed: Double, totalDistance: Double): Pair<String, Any?> {
        return "EventUpdateStatistics" to JavaOnlyMap.of("currentSpeed", currentSpeed, "totalDistance", totalDistance)
    }

    private fun params(index: Int): JavaOnlyMap {
        // Throws ClassCastException if the event at that index carries anything other than a
        // JavaOnlyMap.
        return events[index].second as JavaOnlyMap
    }

    /** Starts updating and feeds four fixes about 11.1 m and 1 s apart. */
    private fun startAndMove(): Long {
        harness.module.startUpdating()
        harness.idle()
        val base = System.currentTimeMillis()
        // i from 0 to 3 gives latitudes 52.0000 to 52.0003, each about 11.12 m apart, with times
        // base to base + 3000.
        for (i in 0..3) harness.feed(52.0 + i * 0.0001, 13.0, base + i * 1000)
        // Returned so that later fixes can continue the same timeline, as fixRules does with base
        // + 4000.
        return base
    }

    @Test
    fun authorizationStatusFollowsFineLocationPermission() {
        val statuses = mutableListOf<Any?>()
        // PromiseImpl hands the resolve arguments to its first callback, so it[0] is the status
        // string.
        harness.module.getAuthorizationStatus(PromiseImpl({ statuses.add(it[0]) }, {}))
        harness.idle()
        shadowOf(harness.application).grantPermissions(ACCESS_FINE_LOCATION)
        harness.module.getAuthorizationStatus(PromiseImpl({ statuses.add(it[0]) }, {}))
        harness.idle()
        assertEquals(listOf("NOT_DETERMINED", "ALWAYS"), statuses)
    }

    @Test
    fun permissionAnswerHandedOnEmitsStatusForItsRequestCodeOnly() {
        harness.module.requestAuthorization()
        harness.idle()
        val request = shadowOf(harness.activity).lastRequestedPermission
        // Answers are then sent under code 1 and under 1234, to show that only 1234 is acted on.
        assertEquals(1234, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        shadowOf(harness.application).grantPermissions(ACCESS_FINE_LOCATION)
        val grants = intArrayOf(PERMISSION_GRANTED)
        // A result under another request code must emit nothing, even though the permission is now
        // granted.
        harness.module.onRequestPermissionsResult(1, request.requestedPermissions, grants)
        harness.idle()
        assertTrue(events.isEmpty())
        harness.module.onRequestPermissionsResult(1234, request.requestedPermissions, grants)
        harness.idle()
        assertEquals(listOf("EventUpdateAuthorizationStatus" to JavaOnlyMap.of("authorizationStatus", "ALWAYS")), events)
    }

    @Test
    fun startEmitsZerosRequestsFixesAndStartsServiceOnce() {
        harness.module.startUpdating()
        harness.idle()
        // Starting emits a zero statistics event before any fix arrives.
        assertEquals(listOf(statistics(0.0, 0.0)), events)
        // Through ShadowFusedLocationProviderClient, the GPS request carries the fastest interval
        // the module asked for.
        assertEquals(1000L, harness.locationManager.getLocationRequests(GPS_PROVIDER).single().intervalMillis)
        // nextStartedService removes the oldest recorded start, so the check at the end sees only
        // starts made after this one.
        val intent = shadowOf(harness.application).nextStartedService
        assertEquals(ForegroundService::class.java.name, intent.component!!.className)
        assertEquals(harness.application.getString(R.string.foreground_service_title), intent.getStringExtra(ForegroundService.KEY_CONTENT_TITLE))
        assertEquals(harness.application.getString(R.string.foreground_service_text), intent.getStringExtra(ForegroundService.KEY_CONTENT_TEXT))

        // A second start while already running must add no event and start no service.
        harness.module.startUpdating()
        harness.idle()
        assertEquals(1, events.size)
        assertNull(shadowOf(harness.application).nextStartedService)
    }

    @Test
    fun fixesEmitLocationsThenDistanceAndSpeed() {
        startAndMove()
        // The count is one event from start, plus a locations event and then a statistics event
        // for each fix: 1 + 4 × 2 = 9. Indices 7 and 8 belong to the fourth fix and 6 to the
        // third.
        assertEquals(9, events.size)
        assertEquals("EventUpdateLocations", events[7].first)
        // Both lists carry only the newest fix.
        val fix = JavaOnlyMap.of("lat", 52.0003, "lng", 13.0)
        assertEquals(listOf(fix), params(7).getArray("rawLocations")!!.toArrayList())
        assertEquals(listOf(fix), params(7).getArray("filteredLocations")!!.toArrayList())
        // Fewer than 4 stored fixes give no speed; then 33.4 m over 3 s.
        assertEquals(0.0, params(6).getDouble("currentSpeed"), 0.0)
        // 22.25 m is two gaps of about 11.12 m each.
        assertEquals(22.25, params(6).getDouble("totalDistance"), 0.01)
        assertEquals(11.13, params(8).getDouble("currentSpeed"), 0.01)
        assertEquals(33.38, params(8).getDouble("totalDistance"), 0.01)
    }

    @Test
    fun fixRules() {
        val base = startAndMove()
        // Only events from the fixes below are checked after this point.
        events.clear()
        val now = System.currentTimeMillis()
        harness.feed(52.001, 13.0, now - 11_000)
        harness.feed(52.001, 13.0, now, accuracy = 101f)
        harness.feed(52.001, 13.0, now, accuracy = -1f)
        // Expected to be dropped: a fix 11 s old, an accuracy over 100, and a negative accuracy.
        assertTrue(events.isEmpty())

        // About 2.2 m from the last stored fix: not stored, speed 0, distance kept.
        harness.feed(52.00032, 13.0, base + 4000)
        // One event only: statistics, with no locations event before it.
        assertEquals(1, events.size)
        assertEquals(0.0, params(0).getDouble("currentSpeed"), 0.0)
        assertEquals(33.38, params(0).getDouble("totalDistance"), 0.01)

        // A jump of about 1 km in 1 s, and a time that does not increase, add no fix.
        events.clear()
        // The last stored fix is still 52.0003 at base + 3000, so 52.01 lies about 1.1 km away one
        // second later.
        harness.feed(52.01, 13.0, base + 4000)
        // base + 3000 equals the time of the last stored fix.
        harness.feed(52.001, 13.0, base + 3000)
        assertTrue(events.isEmpty())
    }

    @Test
    fun stopEndsFixesAndService() {
        harness.module.stopUpdating()
        harness.idle()
        // Stopping before any start stops no service.
        assertNull(shadowOf(harness.application).nextStoppedService)

        startAndMove()
        harness.module.stopUpdating()
        harness.idle()
        assertEquals(ForegroundService::class.java.name, shadowOf(harness.application).nextStoppedService.component!!.className)
        events.clear()
        // feed defaults the time to now, yet after the stop this fix emits nothing.
        harness.feed(52.01, 13.0)
        assertTrue(events.isEmpty())
    }
}
