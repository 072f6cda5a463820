/*
 * Two-state result of the fine location permission check reported by LocationManager.
 */
package com.talvoria

public enum class LocationManagerAuthorizationStatus {
    NOT_AUTHORIZED,
    AUTHORIZED,
}
