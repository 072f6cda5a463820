/*
 * Supplies React Native's host for the app, with developer support off, "index" as the JavaScript
 * entry module, and the two packages whose native modules JavaScript can reach.
 */
package com.talvoria

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

/**
 * Registers React Native's own package and LocationReactPackage.
 */
class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        override fun getPackages(): List<ReactPackage> {
            // LocationReactPackageTest looks for LocationReactPackage in this list by reflection,
            // so removing it here fails that test.
            return listOf(MainReactPackage(), LocationReactPackage())
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }
    }
}
