/*
 * Assembles what the module tests share: the Robolectric application, a recording
 * JavaScriptContext, a resumed activity, the LocationReactModule made by LocationReactPackage, and
 * the shadow location manager. idle runs whatever is queued on the main looper. feed pushes one
 * GPS fix through the shadow manager to its listeners and then idles, so callers can read the
 * resulting events straight away.
 */
package com.talvoria

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.os.SystemClock

import com.talvoria.stubs.JavaScriptContext

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

import java.time.Duration

/**
 * Does React Native's part: a resumed activity on the JavaScript-side context and the module that
 * LocationReactPackage gives for it.
 */
class ModuleHarness {
    val application = RuntimeEnvironment.getApplication()
    val context = JavaScriptContext(application)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = LocationReactPackage().createNativeModules(context).single() as LocationReactModule
    val locationManager = shadowOf(application.getSystemService(android.location.LocationManager::class.java))

    init {
        // onHostResume makes this activity the context's current activity, and the tests then find
        // permission requests on its shadow.
        context.onHostResume(activity)
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Feeds one GPS fix a second after the last one. */
    fun feed(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis(), accuracy: Float = 5f) {
        // The clock moves before the stamp is read, so elapsedRealtimeNanos grows by 1 s on each
        // call, while fix.time is whatever the caller passed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val fix = Location(android.location.LocationManager.GPS_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        fix.time = time
        fix.accuracy = accuracy
        fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Delivers the fix to listeners registered for the GPS provider, and the idle below runs
        // any work that delivery queued.
        locationManager.simulateLocation(fix)
        idle()
    }
}
