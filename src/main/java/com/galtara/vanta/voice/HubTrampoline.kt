/*
 * Launches the hub's AI section and finishes at once; a failed launch is ignored, so the activity
 * still closes.
 */
package com.galtara.vanta.voice

import android.app.Activity
import android.os.Bundle

/**
 * Forwards to the hub and gets out of the way.
 */
class HubTrampoline : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { startActivity(hubIntent()) }
        finish()
    }
}
