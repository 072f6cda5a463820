/*
 * Checks that MainApplication's host lists a LocationReactPackage. It also checks that the package
 * makes exactly one module, named "LocationManager", for a context, a separate instance for
 * another context, and no view managers.
 */
package com.talvoria

import com.facebook.react.ReactNativeHost
import com.talvoria.stubs.JavaScriptContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationReactPackageTest {
    @Test
    fun givesOneLocationManagerModulePerContextAndIsRegistered() {
        val application = RuntimeEnvironment.getApplication() as MainApplication
        // getPackages is protected on ReactNativeHost, so it is reached by reflection with access
        // forced on.
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        getPackages.isAccessible = true
        assertTrue((getPackages.invoke(application.reactNativeHost) as List<*>).any { it is LocationReactPackage })

        val reactPackage = LocationReactPackage()
        val context = JavaScriptContext(application)
        val module = reactPackage.createNativeModules(context).single()
        assertEquals("LocationManager", module.name)
        // A second context must get its own instance, not a shared one.
        assertNotSame(module, reactPackage.createNativeModules(JavaScriptContext(application)).single())
        assertTrue(reactPackage.createViewManagers(context).isEmpty())
    }
}
