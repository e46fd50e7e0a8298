/*
 * The settings that VantaHub, a separate app, writes: the app's SharedPreferences named "vanta".
 */
package com.galtara.vanta.core

import android.content.Context

/** Reads Vanta's settings; keys are ai.base_url, ai.api_key, ai.chat_model, ai.stt_model,
 *  ai.tts_model, ai.tts_voice and ai.system_prompt. */
class VantaConfig(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("vanta", Context.MODE_PRIVATE)

    /** The stored value, or "" when the key is missing. */
    fun get(key: String): String = prefs.getString(key, null) ?: ""

    /** The endpoint to talk to, or null while no base URL is set. */
    fun byoConfig(): Byo.Config? {
        val base = get("ai.base_url").trim()
        if (base.isBlank()) return null
        return Byo.Config(
            baseUrl = base,
            apiKey = get("ai.api_key").trim(),
            chatModel = get("ai.chat_model").trim(),
            sttModel = get("ai.stt_model").trim(),
            ttsModel = get("ai.tts_model").trim(),
            ttsVoice = get("ai.tts_voice").trim(),
        )
    }
}
