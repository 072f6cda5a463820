/*
 * Collects high-accuracy fused location fixes, filters them, and keeps the accepted ones together
 * with running distance and speed figures. Callers check or request the fine location permission,
 * then call startUpdating, which resets the stored data, subscribes to updates and starts
 * ForegroundService. stopUpdating unsubscribes and stops the service but keeps the stored fixes.
 * Each result goes through onLocationResult, which appends accepted fixes, updates the shared
 * Statistics object and reports both to the listener. The isUpdating flag makes repeated start or
 * stop calls return early.
 */
package com.talvoria

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

public class LocationManager {
    private companion object {
        private const val PERMISSIONS_REQUEST_CODE = 1234
        private const val LOCATION_REFRESH_INTERVAL: Long = 5000
        private const val LOCATION_FASTEST_REFRESH_INTERVAL: Long = 1000
    }

    /**
     * When null, results are still filtered and stored, but no one is told.
     */
    var listener: LocationManagerListener? = null

    /**
     * Returns the backing list itself, so a caller holding it sees later additions and the clear
     * on the next start.
     */
    val locations: List<Location>
        get() = mutableLocations

    val statistics: Statistics
        get() = mutableStatistics

    val isUpdating: Boolean
        get() = mutableIsUpdating

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null

    private var mutableLocations = mutableListOf<Location>()
    /**
     * Statistics.ZERO builds a new object on each read, so the in-place field writes below never
     * carry over into the next reset.
     */
    private var mutableStatistics = Statistics.ZERO
    private var mutableIsUpdating = false

    fun authorizationStatus(context: Context): LocationManagerAuthorizationStatus {
        val isAuthorized = checkLocationPermissions(context)
        return if (isAuthorized) {
            LocationManagerAuthorizationStatus.AUTHORIZED
        } else {
            LocationManagerAuthorizationStatus.NOT_AUTHORIZED
        }
    }

    fun requestAuthorization(activity: Activity) {
        // Below Android M, checkLocationPermissions reports AUTHORIZED, so this branch is not
        // entered there.
        if (authorizationStatus(activity) != LocationManagerAuthorizationStatus.AUTHORIZED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                // The answer arrives in the activity's permission callback, which must be routed
                // to onRequestAuthorizationPermissionsResult for this request code to be
                // recognised.
                activity.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE)
            }
        }
    }

    fun onRequestAuthorizationPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The grant results are not read; the listener has to query authorizationStatus again to
        // learn the outcome.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            invokeAuthorizationStatusListener()
        }
    }

    fun startUpdating(context: Context) {
        if (mutableIsUpdating) return

        // Clears and announces zeroed statistics before subscribing, so figures from an earlier
        // session never mix with new ones.
        mutableLocations.clear()
        mutableStatistics = Statistics.ZERO
        listener?.onStatisticsUpdated(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        locationRequest = LocationRequest.create().apply {
            this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            // Updates are asked for every 5 s but may arrive as often as every 1 s when other
            // sources supply fixes.
            this.interval = LOCATION_REFRESH_INTERVAL
            this.fastestInterval = LOCATION_FASTEST_REFRESH_INTERVAL
        }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // The callback object is kept so stopUpdating can remove exactly this
                // subscription.
                this@LocationManager.onLocationResult(locationResult)
            }
        }

        fusedLocationClient!!.requestLocationUpdates(locationRequest, locationCallback, null)

        startForegroundService(context)

        mutableIsUpdating = true
    }

    fun stopUpdating(context: Context) {
        if (!mutableIsUpdating) return

        // Reached only after startUpdating has run, because of the isUpdating guard; stored fixes
        // and statistics are left in place.
        fusedLocationClient!!.removeLocationUpdates(locationCallback)
        fusedLocationClient = null
        locationRequest = null
        locationCallback = null

        stopForegroundService(context)

        mutableIsUpdating = false
    }

    private fun checkLocationPermissions(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            permission == PackageManager.PERMISSION_GRANTED
        } else true
    }

    private fun startForegroundService(context: Context) {
        val intent = Intent(context, ForegroundService::class.java)
        intent.putExtra(ForegroundService.KEY_CONTENT_TITLE, context.getString(R.string.foreground_service_title))
        intent.putExtra(ForegroundService.KEY_CONTENT_TEXT, context.getString(R.string.foreground_service_text))
        ContextCompat.startForegroundService(context, intent)
    }

    private fun stopForegroundService(context: Context) {
        context.stopService(Intent(context, ForegroundService::class.java))
    }

    private fun onLocationResult(locationResult: LocationResult?) {
        if (locationResult == null) return
        // Only the newest fix of the result is checked for age, accuracy, movement and speed; if
        // it fails, the whole batch is discarded.
        val lastLocation = locationResult.lastLocation ?: return

        val now = System.currentTimeMillis()
        val elapsedTimeInMilliseconds = now - lastLocation.time
        // Ten seconds in milliseconds, compared with the fix's own timestamp measured against the
        // wall clock.
        val maximumEventAgeInMilliseconds = 10 * 1000

        // Drop the location if it is too old
        if (elapsedTimeInMilliseconds > maximumEventAgeInMilliseconds) {
            return
        }

        // Drop the location if the accuracy is less than 0 or greater than 100 meters
        if (lastLocation.accuracy < 0 || lastLocation.accuracy > 100) {
            return
        }

        // Meters, the unit of Location.distanceTo.
        val minimumMovementThreshold = 5

        val lastFilteredLocation = mutableLocations.lastOrNull()

        if (lastFilteredLocation != null) {
            val distanceFromLastFilteredLocation = lastFilteredLocation.distanceTo(lastLocation)

            // A fix closer than 5 m to the last stored location is not stored, and current speed
            // is reported as 0. A farther one that implies more than 200 km/h is dropped.
            if (distanceFromLastFilteredLocation < minimumMovementThreshold) {
                mutableStatistics.currentSpeed = 0.0
                listener?.onStatisticsUpdated(this)
                return
            }

            // Example: 60 m in 1.0 s is 60 m/s, or 216 km/h, which is over 200, so the result is
            // dropped; 60 m in 2.0 s is 108 km/h and passes.
            val seconds = millisecondsToSeconds(lastLocation.time - lastFilteredLocation.time)

            // A fix no newer than the stored one is dropped here, which also keeps the division
            // below from using zero.
            if (seconds <= 0) {
                return
            } else {
                val speedInMetersPerSecond = distanceFromLastFilteredLocation / seconds
                val speedInKph = speedInMetersPerSecond * 3.6

                val maximumSpeedInKph = 200

                if (speedInKph > maximumSpeedInKph) return
            }
        }

        // Holds only the fixes accepted in this call; this is the list the listener receives.
        val addedLocations = mutableListOf<Location>()

        for (location in locationResult.locations) {
            val lastAddedLocation = mutableLocations.lastOrNull()

            if (lastAddedLocation != null) {
                val lastTimestamp = lastAddedLocation.time
                // Keeps the stored list strictly increasing in time, so fixes that are older, or
                // repeat a stored timestamp, are skipped.
                if (lastTimestamp >= location.time) continue
            }

            // The age and accuracy rules above hold for every fix of the result.
            if (now - location.time > maximumEventAgeInMilliseconds || location.accuracy < 0 || location.accuracy > 100) continue

            // Each added fix adds its distance from the one stored before it.
            if (lastAddedLocation != null) {
                mutableStatistics.totalDistance += location.distanceTo(lastAddedLocation)
            }

            mutableLocations.add(location)
            addedLocations.add(location)
        }

        // Recomputed from the stored fixes after the batch, so it stays 0 until at least four are
        // stored.
        mutableStatistics.currentSpeed = getCurrentSpeed()

        // Both callbacks fire even when nothing was added, in which case the list is empty.
        listener?.onLocationsUpdated(this, addedLocations)
        listener?.onStatisticsUpdated(this)
    }

    private fun getCurrentSpeed(): Double {
        val numberOfSamples = 4

        // Example: four stored fixes, the first at 0 ms and the last at 3000 ms and 30 m apart,
        // give 30 / 3.0 = 10 m/s. Only the straight-line distance between the two ends counts, not
        // the path through the middle fixes.
        if (locations.size < numberOfSamples) return 0.0

        val startLocation = locations.get(locations.size - numberOfSamples)
        val endLocation = locations.last()

        val totalDistance = endLocation.distanceTo(startLocation) // In meters

        val milliseconds = endLocation.time - startLocation.time
        val seconds = millisecondsToSeconds(milliseconds)
        return totalDistance / seconds // Meters per second
    }

    private fun millisecondsToSeconds(milliseconds: Long): Double {
        return milliseconds.toDouble() / 1000.0
    }

    private fun invokeAuthorizationStatusListener() {
        listener?.onAuthorizationStatusChanged(this)
    }

    /**
     * The manager edits one instance in place between resets, and statistics hands out that
     * instance rather than a copy.
     */
    data class Statistics(var totalDistance: Double, var currentSpeed: Double) {
        companion object {
            val ZERO: Statistics
                get() = Statistics(totalDistance = 0.0, currentSpeed = 0.0)
        }
    }
}
