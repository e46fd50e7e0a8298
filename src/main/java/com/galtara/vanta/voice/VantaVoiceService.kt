/*
 * The registered voice-interaction service; its only override shows the assist session, with an
 * empty bundle and no flags, when assist is launched from the lock screen.
 */
package com.galtara.vanta.voice

import android.os.Bundle
import android.service.voice.VoiceInteractionService

/** The registered voice-interaction component. */
class VantaVoiceService : VoiceInteractionService() {

    /** Assist launched over the keyguard: show the session overlay. */
    override fun onLaunchVoiceAssistFromKeyguard() {
        showSession(Bundle(), 0)
    }
}
