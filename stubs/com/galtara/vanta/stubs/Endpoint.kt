/*
 * STAND-IN for the user's own OpenAI-compatible endpoint (the "bring your own AI" server that
 * Vanta Voice talks to). No language or speech model is served here: chat answers are computed
 * from the messages received (the last user line is quoted back), transcription hands the WAV to
 * Debian's pocketsphinx (`pocketsphinx_continuous -infile`), and speech hands the text to Debian's
 * espeak-ng (`espeak-ng -w`). It listens on 127.0.0.1, on the port of the system property
 * `vanta.endpoint.port` (0, the default, takes any free port). Used by the tests and the start.
 */
package com.galtara.vanta.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Endpoint(port: Int = Integer.getInteger("vanta.endpoint.port", 0)) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool = Executors.newCachedThreadPool()

    /** Each request answered, as a line for people to read. */
    val log = CopyOnWriteArrayList<String>()
    /** What the last chat request carried, what pocketsphinx heard last, and the last answer and WAV. */
    @Volatile var lastMessages = JSONArray()
    @Volatile var lastTranscript = ""
    @Volatile var lastAnswer = ""
    @Volatile var lastSpeech = ByteArray(0)
    /** Called with each line of [log] as it is written. */
    var onRequest: (String) -> Unit = {}

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.executor = pool
        route("/v1/chat/completions", CHAT) { ex -> chat(JSONObject(String(ex.requestBody.readBytes()))) }
        route("/v1/audio/transcriptions", STT) { ex -> transcribe(ex) }
        route("/v1/audio/speech", TTS) { ex -> speech(JSONObject(String(ex.requestBody.readBytes()))) }
        server.start()
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    /** An answer: status, content type and body. */
    private class Reply(val code: Int, val type: String, val body: ByteArray, val note: String)

    private fun route(path: String, model: String, handle: (HttpExchange) -> Reply) {
        server.createContext(path) { ex ->
            val r = try {
                if (ex.requestMethod != "POST") error(405, "use POST")
                handle(ex)
            } catch (e: Failure) {
                e.reply
            }
            val line = "${ex.requestMethod} ${ex.requestURI.path} [$model] -> ${r.code} ${r.note}"
            log += line
            onRequest(line)
            ex.responseHeaders.add("Content-Type", r.type)
            ex.sendResponseHeaders(r.code, r.body.size.toLong())
            ex.responseBody.use { it.write(r.body) }
        }
    }

    private class Failure(val reply: Reply) : Exception()

    /** Ends the request with an OpenAI-style error body. */
    private fun error(code: Int, message: String): Nothing {
        val body = JSONObject().put("error", JSONObject().put("message", message)).toString().toByteArray()
        throw Failure(Reply(code, "application/json", body, message))
    }

    private fun checkModel(model: String?, served: String) {
        if (model.isNullOrBlank()) error(400, "you must provide a model parameter")
        if (model != served) error(404, "The model '$model' does not exist")
    }

    private fun json(o: JSONObject, note: String) = Reply(200, "application/json", o.toString().toByteArray(), note)

    private fun chat(req: JSONObject): Reply {
        checkModel(req.optString("model"), CHAT)
        val messages = req.getJSONArray("messages")
        lastMessages = messages
        var question = ""
        var screen = 0
        var earlier = 0
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            val content = m.getString("content")
            when (m.getString("role")) {
                "user" -> question = content
                "assistant" -> earlier++
                "system" -> if (content.startsWith(SCREEN)) screen = content.length - SCREEN.length
            }
        }
        if (question.isBlank()) error(400, "no user message")
        var answer = "You said **$question**."
        if (screen > 0) answer += " I was shown $screen characters of your screen."
        if (earlier > 0) answer += " I remember $earlier earlier answers."
        lastAnswer = answer
        val choice = JSONObject().put("index", 0)
            .put("message", JSONObject().put("role", "assistant").put("content", answer))
        return json(JSONObject().put("choices", JSONArray().put(choice)), "\"$answer\"")
    }

    private fun transcribe(ex: HttpExchange): Reply {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) error(400, "expected multipart/form-data")
        val parts = multipart(ex.requestBody.readBytes(), boundary)
        checkModel(parts["model"]?.let { String(it) }, STT)
        val wav = parts["file"] ?: error(400, "no file")
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") error(400, "could not decode audio")
        val f = File.createTempFile("vanta-stt", ".wav")
        try {
            f.writeBytes(wav)
            val text = run(listOf("pocketsphinx_continuous", "-infile", f.path, "-logfn", "/dev/null"))
                .lines().filter { it.isNotBlank() }.joinToString(" ").trim()
            lastTranscript = text
            return json(JSONObject().put("text", text), "\"$text\" (${wav.size} bytes heard)")
        } finally {
            f.delete()
        }
    }

    private fun speech(req: JSONObject): Reply {
        checkModel(req.optString("model"), TTS)
        val input = req.optString("input")
        if (input.isBlank()) error(400, "input is empty")
        val f = File.createTempFile("vanta-tts", ".wav")
        try {
            run(listOf("espeak-ng", "-w", f.path, "--stdin"), input)
            lastSpeech = f.readBytes()
            return Reply(200, "audio/wav", lastSpeech, "${lastSpeech.size} bytes of WAV")
        } finally {
            f.delete()
        }
    }

    /** Runs a Debian tool, feeding it [input]; its standard output. */
    private fun run(cmd: List<String>, input: String = ""): String {
        val p = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        p.outputStream.use { it.write(input.toByteArray()) }
        val out = p.inputStream.use { String(it.readBytes()) }
        if (p.waitFor() != 0) error(500, "${cmd[0]} failed")
        return out
    }

    /** The named parts of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val parts = HashMap<String, ByteArray>()
        val sep = "--$boundary".toByteArray()
        var at = find(body, sep, 0)
        while (at >= 0) {
            val head = at + sep.size + 2
            val next = find(body, sep, head)
            val blank = find(body, "\r\n\r\n".toByteArray(), head)
            if (next < 0 || blank < 0 || blank > next) break
            val name = Regex("name=\"([^\"]*)\"").find(String(body, head, blank - head))?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(blank + 4, next - 2)
            at = next
        }
        return parts
    }

    private fun find(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    companion object {
        /** The models this stand-in serves; any other name is refused as unknown. */
        const val CHAT = "vanta-chat"
        const val STT = "pocketsphinx"
        const val TTS = "espeak-ng"
        /** How Assistant introduces the screen's text. */
        private const val SCREEN = "Text currently visible on the user's screen:\n"
    }
}
