/*
 * Gives the system a new VantaSession, built on this service's context, each time it opens an
 * assist session; the bundle passed in is ignored.
 */
package com.galtara.vanta.voice

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

/** Creates a [VantaSession] whenever the system starts an assist interaction. */
class VantaSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = VantaSession(this)
}
