/*
 * Exposes LocationManager to React Native JavaScript as a native module and relays its callbacks
 * as device events. Each JavaScript call and each listener callback is posted to the main thread
 * before it touches the manager or the current activity. Permission results are passed into the
 * manager, which then triggers onAuthorizationStatusChanged. Locations and statistics are
 * converted into bridge maps and arrays and emitted under fixed event names.
 */
package com.talvoria

import android.location.Location
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionListener

class LocationReactModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext), PermissionListener, LocationManagerListener {
    /**
     * One manager per module, with this module registered as its listener, so every manager
     * callback comes back here.
     */
    private var locationManager: LocationManager? = null

    // Class

    init {
        this.locationManager = LocationManager()
        this.locationManager!!.listener = this
    }

    // Lifecycle

    @ReactMethod
    fun setup() {}

    // Permission

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
        // Forwards, and returns true, only when both arrays are present; the manager itself checks
        // the request code.
        if (permissions != null && grantResults != null) {
            this.locationManager?.onRequestAuthorizationPermissionsResult(requestCode, permissions, grantResults)
            return true
        }
        return false
    }

    // Setup

    @ReactMethod
    fun requestAuthorization() {
        Handler(Looper.getMainLooper()).post {
            // Needs a current activity, used here both to request the permission and as the
            // Context for every manager call.
            this.locationManager!!.requestAuthorization(this.currentActivity!!)
        }
    }

    @ReactMethod
    fun startUpdating() {
        Handler(Looper.getMainLooper()).post {
            // A repeated start while updating does nothing, because the manager's isUpdating guard
            // returns early.
            this.locationManager!!.startUpdating(this.currentActivity!!)
        }
    }

    @ReactMethod
    fun stopUpdating() {
        Handler(Looper.getMainLooper()).post {
            this.locationManager!!.stopUpdating(this.currentActivity!!)
        }
    }

    // Promise

    @ReactMethod
    fun getAuthorizationStatus(promise: Promise) {
        Handler(Looper.getMainLooper()).post {
            val status = this.locationManager!!.authorizationStatus(this.currentActivity!!)
            // Resolved with the same strings used in events; this method has no reject path.
            promise.resolve(createAuthorizationStatus(status))
        }
    }

    // LocationManagerListener

    override fun onAuthorizationStatusChanged(sender: LocationManager) {
        Handler(Looper.getMainLooper()).post {
            val params = Arguments.createMap()
            params.putString("authorizationStatus", createAuthorizationStatus(sender.authorizationStatus(this.currentActivity!!)))
            sendEvent("EventUpdateAuthorizationStatus", params)
        }
    }

    override fun onLocationsUpdated(sender: LocationManager, locations: List<Location>) {
        Handler(Looper.getMainLooper()).post {
            val params = Arguments.createMap()
            params.putArray("rawLocations", createLocations(locations))
            // Both keys carry the same list: the fixes newly accepted in that update.
            params.putArray("filteredLocations", createLocations(locations))
            sendEvent("EventUpdateLocations", params)
        }
    }

    override fun onStatisticsUpdated(sender: LocationManager) {
        Handler(Looper.getMainLooper()).post {
            val params = Arguments.createMap()
            // currentSpeed is in meters per second and totalDistance in meters, as the manager
            // computes them.
            params.putDouble("currentSpeed", sender.statistics.currentSpeed)
            params.putDouble("totalDistance", sender.statistics.totalDistance)
            sendEvent("EventUpdateStatistics", params)
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        this.reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    // Infra

    private fun createAuthorizationStatus(status: LocationManagerAuthorizationStatus): String {
        // Each status maps to a fixed string; any status other than authorized is reported as
        // NOT_DETERMINED.
        return when (status) {
            LocationManagerAuthorizationStatus.NOT_AUTHORIZED -> "NOT_DETERMINED"
            LocationManagerAuthorizationStatus.AUTHORIZED -> "ALWAYS"
        }
    }

    private fun createLocations(locations: List<Location>): ReadableArray {
        val readableArray = Arguments.createArray()

        // Each fix becomes a map holding only its latitude under lat and its longitude under lng.
        for (location in locations) {
            val readableMap = Arguments.createMap()
            readableMap.putDouble("lat", location.latitude)
            readableMap.putDouble("lng", location.longitude)
            readableArray.pushMap(readableMap)
        }

        return readableArray
    }

    // Getters

    override fun getName(): String {
        // The name under which JavaScript finds this module among React Native's native modules.
        return "LocationManager"
    }
}
