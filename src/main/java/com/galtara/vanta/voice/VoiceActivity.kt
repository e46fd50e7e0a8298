/*
 * Hosts the same voice screen as the session overlay, but inside an activity, with the Assistant
 * running in the activity's lifecycleScope. The mic starts on every resume once RECORD_AUDIO is
 * granted, or after the permission prompt returns. It is cancelled on pause and released on
 * destroy. Both dismiss and opening the hub end in finish(), which also turns off the close
 * animation.
 */
package com.galtara.vanta.voice

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.galtara.vanta.core.VantaLiveTheme

/** Activity-hosted version of the voice overlay. */
class VoiceActivity : ComponentActivity() {

    private lateinit var assistant: Assistant

    /** Set once the prompt has been shown, so the resume after a denial doesn't prompt again. */
    private var askedMic = false

    /**
     * Registered as a property initializer, as the activity result API requires before the
     * activity starts. The callback only runs after onCreate has set assistant.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        // Start whether or not the permission was granted.
        assistant.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fully transparent, edge-to-edge: the gesture overlay IS the surface.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        assistant = Assistant(this, lifecycleScope)
        setContent {
            VantaLiveTheme {
                VoiceScreen(
                    assistant = assistant,
                    onDismiss = { finish() },
                    onOpenHub = {
                        assistant.cancel()
                        runCatching { startActivity(hubIntent()) }
                        finish()
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Open the mic on every resume when the permission is granted; otherwise ask for it, once.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            assistant.start()
        } else if (!askedMic) {
            askedMic = true
            askMic.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onPause() {
        assistant.cancel() // stop capturing when leaving the foreground
        super.onPause()
    }

    override fun onDestroy() {
        // Mirrors the session's onDestroy; lifecycleScope is cancelled by the lifecycle itself
        // once the activity is destroyed.
        assistant.release()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Close without the default activity animation.
        overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
    }
}
