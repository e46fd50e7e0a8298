/*
 * "Bring your own AI": the user's OpenAI-compatible endpoint. Config holds what VantaHub stored,
 * and Client speaks the endpoint's protocol under the base URL: chat/completions for answers,
 * audio/transcriptions for speech-to-text and audio/speech for the voice. Every call blocks, so
 * callers run it off the main thread.
 */
package com.galtara.vanta.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Byo {
    /** The endpoint as configured; a blank model means the endpoint doesn't offer that part. */
    data class Config(
        val baseUrl: String,
        val apiKey: String = "",
        val chatModel: String = "",
        val sttModel: String = "",
        val ttsModel: String = "",
        val ttsVoice: String = "",
    )

    /** One chat message: role is "system", "user" or "assistant". */
    data class Message(val role: String, val content: String)

    /** The endpoint answered, but with an error; the message is the endpoint's own. */
    class ByoException(message: String) : Exception(message)

    class Client(private val cfg: Config) {
        /** Whether the endpoint transcribes speech itself. */
        val hasCloudStt: Boolean get() = cfg.sttModel.isNotBlank()

        /** The answer to [messages], oldest first. */
        fun chat(messages: List<Message>): String {
            val list = JSONArray()
            for (m in messages) list.put(JSONObject().put("role", m.role).put("content", m.content))
            val body = JSONObject().put("model", cfg.chatModel).put("messages", list)
            val reply = JSONObject(String(post("chat/completions", "application/json", body.toString().toByteArray())))
            return reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }

        /** The text spoken in [audio], a file called [name]. */
        fun transcribe(audio: ByteArray, name: String): String {
            val b = "vanta-" + UUID.randomUUID()
            val out = ByteArrayOutputStream()
            out.write("--$b\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n${cfg.sttModel}\r\n".toByteArray())
            out.write("--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n".toByteArray())
            out.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray())
            out.write(audio)
            out.write("\r\n--$b--\r\n".toByteArray())
            val reply = post("audio/transcriptions", "multipart/form-data; boundary=$b", out.toByteArray())
            return JSONObject(String(reply)).optString("text")
        }

        /** [text] in the endpoint's voice, or null when the endpoint has no voice model. */
        fun speak(text: String): ByteArray? {
            if (cfg.ttsModel.isBlank()) return null
            val body = JSONObject().put("model", cfg.ttsModel).put("input", text)
            if (cfg.ttsVoice.isNotBlank()) body.put("voice", cfg.ttsVoice)
            return post("audio/speech", "application/json", body.toString().toByteArray())
        }

        /** A non-2xx answer throws [ByoException]; a network failure stays an IOException. */
        private fun post(path: String, type: String, body: ByteArray): ByteArray {
            val c = URL(cfg.baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                if (cfg.apiKey.isNotBlank()) c.setRequestProperty("Authorization", "Bearer ${cfg.apiKey}")
                c.outputStream.use { it.write(body) }
                val code = c.responseCode
                if (code in 200..299) return c.inputStream.use { it.readBytes() }
                val err = c.errorStream?.use { String(it.readBytes()) }.orEmpty()
                val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
                throw ByoException(msg ?: "HTTP $code")
            } finally {
                c.disconnect()
            }
        }
    }
}
