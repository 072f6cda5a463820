/*
 * Callbacks LocationManager makes for permission answers, newly accepted fixes and changed
 * statistics.
 */
package com.talvoria

import android.location.Location

public interface LocationManagerListener {
    fun onAuthorizationStatusChanged(sender: LocationManager)
    fun onLocationsUpdated(sender: LocationManager, locations: List<Location>)
    fun onStatisticsUpdated(sender: LocationManager)
}
