/*
 * Builds real view hierarchies in a Robolectric activity and turns them into the AssistStructure
 * and AssistState a system hands to an assist session. Those captures are then checked against
 * visibleText and wantsScreen. SessionTest reuses structureOf, assistState and textView to feed
 * its sessions.
 */
package com.galtara.vanta.voice

import android.app.Activity
import android.app.assist.AssistStructure
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.service.voice.VoiceInteractionSession.ActivityId
import android.service.voice.VoiceInteractionSession.AssistState
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galtara.vanta.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** What the system captures of an app that shows [build]'s views, laid out on screen. */
fun structureOf(build: (Activity) -> List<View>): AssistStructure {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    activity.setContentView(LinearLayout(activity).apply { build(activity).forEach(::addView) })
    // Frames are run so the views have been measured and laid out before AssistStructure captures
    // them.
    Screen.frames(32)
    return AssistStructure(activity, false, 0)
}

/** The assist data as the system hands it to a session; the focused app's comes first. */
fun assistState(structure: AssistStructure, focused: Boolean): AssistState {
    // Neither ActivityId nor this AssistState constructor is public, so reflection builds them;
    // focused passes position 0 of 2 and unfocused passes 1 of 2.
    val id = ActivityId::class.java.getDeclaredConstructor(Int::class.java, IBinder::class.java)
        .apply { isAccessible = true }.newInstance(1, Binder())
    return AssistState::class.java.declaredConstructors.single { it.parameterCount == 6 }.apply { isAccessible = true }
        .newInstance(id, Bundle(), structure, null, if (focused) 0 else 1, 2) as AssistState
}

fun textView(a: Activity, text: String) = TextView(a).apply { this.text = text }

@RunWith(RobolectricTestRunner::class)
class AssistTextTest {
    @Test fun `visible text prefers text to descriptions, skips hidden views and keeps the limit`() {
        val structure = structureOf { a ->
            listOf(
                textView(a, "Lunch at noon?").apply { contentDescription = "message" },
                ImageView(a).apply { contentDescription = "Send" },
                LinearLayout(a).apply { visibility = View.GONE; addView(textView(a, "secret")) },
            )
        }
        // The TextView's own text wins over its contentDescription, the ImageView gives only its
        // description, and "secret" sits under a GONE parent so it is dropped. The remaining
        // pieces are joined with a newline.
        assertEquals("Lunch at noon?\nSend", structure.visibleText())
        // The limit counts characters of the joined text: "Lunch at noon?" is 14, the newline
        // makes 15, and two more characters give "Se" at 17.
        assertEquals("Lunch at noon?\nSe", structure.visibleText(limit = 17))
    }

    @Test fun `a question about the screen wants it, a plain question doesn't`() {
        assertTrue(wantsScreen("What is on my screen?"))
        assertFalse(wantsScreen("what time is it"))
    }
}
