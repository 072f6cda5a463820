// Stand-in: a Robolectric shadow of Google Play services' FusedLocationProviderClient, which talks
// to the Google Play services app that is not here. It hands requests on to the framework's GPS
// provider, whose fixes Robolectric's ShadowLocationManager feeds.
package com.talvoria.stubs

import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private val locationManager: LocationManager
        get() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!

    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = LocationListener { fix -> callback.onLocationResult(LocationResult.create(listOf(fix))) }
        listeners[callback] = listener
        // Only fastestInterval is used, as the GPS minimum time, with no minimum distance, whereas
        // the real client also honours the request's interval, priority and minimum update
        // distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    @Implementation
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
