/*
 * Hosts the JavaScript component registered as "Talvoria" and passes each permission result on to
 * the LocationReactModule of the current React context. The activity's own handling runs first.
 */
package com.talvoria

import com.facebook.react.ReactActivity

/**
 * The app's React Native activity. Location permission answers arrive here and are handed on to
 * the module.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String {
        return "Talvoria"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // With no React context yet, or no such module in it, the safe calls drop the answer and
        // nothing is emitted.
        reactInstanceManager.currentReactContext?.getNativeModule(LocationReactModule::class.java)
            ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
