package com.galtara.vanta.voice

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Test fun `with no endpoint the setup card shows and Open VantaHub hands over to the hub`() {
        Screen.pauseFrames()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        val screen = Screen(activity.window.decorView)
        Screen.waitUntil("the setup card") { "Bring your own AI" in screen.texts() }

        screen.click("Open VantaHub")

        val hub = shadowOf(activity).nextStartedActivity
        assertEquals(HUB, hub.component)
        assertEquals("ai", hub.getStringExtra("section"))
        assertTrue(activity.isFinishing)
    }
}
