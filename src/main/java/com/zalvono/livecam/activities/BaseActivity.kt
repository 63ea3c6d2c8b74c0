/*
 * Keeps the screen awake only while the camera service reports itself enabled and this activity is
 * resumed: onResume subscribes and applies the current state, while onPause and finish
 * unsubscribe.
 */
package com.zalvono.livecam.activities

import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.zalvono.livecam.services.CameraService

abstract class BaseActivity : AppCompatActivity() {

    override fun finish() {
        CameraService.removeEnabledListener()
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        CameraService.addEnabledListener { enable -> enableScreenOn(enable) }
        // Reads the state directly so the flag is right before the listener ever fires.
        val enable = CameraService.isEnabled()
        enableScreenOn(enable)
    }

    override fun onPause() {
        CameraService.removeEnabledListener()
        super.onPause()
    }

    private fun enableScreenOn(enable: Boolean) {
        if(enable){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

}
