/*
 * Runs the overlay the system shows for a voice-assist session, drawing a Compose screen over a
 * transparent, edge-to-edge window. One Assistant, running in a main-thread coroutine scope, is
 * shared by the screen and the session callbacks. Showing the session starts it, assist data fills
 * in its screen text, and back, hide and opening the hub cancel it. ComposeHost is created,
 * resumed, paused and destroyed in step with the session's own callbacks. onDestroy releases the
 * assistant before it cancels the scope that the assistant runs in.
 */
package com.galtara.vanta.voice

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.galtara.vanta.core.VantaLiveTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The system assistant surface: the full-screen overlay the OS draws when the voice-assist
 * session is shown.
 */
class VantaSession(context: Context) : VoiceInteractionSession(context) {

    private val host = ComposeHost()
    /**
     * With SupervisorJob, one failed child coroutine doesn't cancel the others. Main.immediate
     * runs work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built in the property initializer, so it already exists before any of the session's
     * lifecycle callbacks read it.
     */
    private val assistant = Assistant(context, scope)

    override fun onCreate() {
        super.onCreate()
        // The host is created before it is attached to the decor view below and to the content
        // view.
        host.create()
        // Paint edge-to-edge: the gesture overlay IS the surface.
        window.window?.let { w ->
            w.setLayout(MATCH_PARENT, MATCH_PARENT)
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setDecorFitsSystemWindows(false)
            w.setNavigationBarContrastEnforced(false)
            w.setStatusBarContrastEnforced(false)
            w.setStatusBarColor(Color.TRANSPARENT)
            w.setNavigationBarColor(Color.TRANSPARENT)
            // Attach the host to the window's decor view as well as to the content view.
            host.attach(w.decorView)
        }
    }

    override fun onCreateContentView(): View {
        // Context-themed ComposeView (VoiceInteractionSession/Service aren't ComponentActivities).
        return ComposeView(context).apply {
            host.attach(this)
            // The composition is disposed whenever this view is detached from a window, rather
            // than being tied to a lifecycle owner.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                VantaLiveTheme {
                    VoiceScreen(
                        assistant = assistant,
                        onDismiss = { hide() },
                        onOpenHub = { openHub() },
                    )
                }
            }
        }
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Resumed on every show and paused in onHide, so the host's state follows the overlay's
        // visibility.
        host.resume()
        // Clears text left from an earlier showing, so stale screen content isn't reused;
        // onHandleAssist may set it again.
        assistant.screenText = null
        assistant.start() // open the mic as the overlay appears
    }

    override fun onHandleAssist(state: AssistState) {
        val st = state.assistStructure
        if (st != null) {
            // Keep whichever capture actually has text: never let an empty structure
            // clobber a real read.
            val text = st.visibleText()
            // A focused capture with text always replaces the stored text. An unfocused one is
            // taken only when nothing is stored yet. If an unfocused read arrives first and a
            // focused one later, the focused read wins, but a second unfocused read never replaces
            // the first.
            if (text.isNotEmpty() && (state.isFocused || assistant.screenText == null)) {
                assistant.screenText = text
            }
        }
    }

    override fun onBackPressed() {
        // Back cancels and hides; the onHide that hide() leads to then cancels again and pauses
        // the host.
        assistant.cancel()
        hide()
    }

    override fun onHide() {
        assistant.cancel()
        host.pause()
        super.onHide()
    }

    override fun onDestroy() {
        // Released while the scope is still active, because the scope is only cancelled on the
        // next lines.
        assistant.release()
        host.destroy()
        scope.cancel()
        super.onDestroy()
    }

    private fun openHub() {
        assistant.cancel()
        // Start the Activity through the session first, falling back to the plain context.
        try {
            // If startAssistantActivity throws, a plain context launch is tried next, and a second
            // failure is swallowed; hide() runs in every case.
            startAssistantActivity(hubIntent())
        } catch (e: Exception) {
            try { context.startActivity(hubIntent()) } catch (e2: Exception) { /* give up quietly */ }
        }
        hide()
    }
}
