/*
 * Checks that both ways into AI setup, the setup card's "Open VantaHub" button and the
 * HubTrampoline activity, start the hub on its "ai" section and finish the activity they came
 * from.
 */
package com.galtara.vanta.voice

import android.app.Activity
import com.galtara.vanta.stubs.Screen
import com.galtara.vanta.stubs.closeVoice
import com.galtara.vanta.stubs.grantMic
import com.galtara.vanta.stubs.launchVoice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * Also runs after the trampoline test, where nothing was launched, so it only idles the main
     * looper.
     */
    @After fun close() = closeVoice()

    @Test fun `with no endpoint the setup card shows and Open VantaHub hands over to the hub`() {
        grantMic()
        val (activity, screen) = launchVoice()
        // Steps frames until the card's text appears, failing after the default 30 seconds.
        Screen.waitUntil("the setup card") { "Bring your own AI" in screen.texts() }

        screen.click("Open VantaHub")
        assertHandedToHub(activity)
    }

    @Test fun `the settings entry hands over to the hub`() {
        assertHandedToHub(Robolectric.buildActivity(HubTrampoline::class.java).setup().get())
    }

    private fun assertHandedToHub(activity: Activity) {
        // This is the intent the activity last asked Robolectric to start.
        val hub = shadowOf(activity).nextStartedActivity
        assertEquals(HUB, hub.component)
        assertEquals("ai", hub.getStringExtra("section"))
        assertTrue(activity.isFinishing)
    }
}
