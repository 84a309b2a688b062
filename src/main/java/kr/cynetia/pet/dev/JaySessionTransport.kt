/*
 * Calls a fixed set of owner-credentialed HTTP endpoints only while a captured connection snapshot
 * stays valid. The snapshot reads the generation, the stored base URL and the token from
 * JayBackground, then derives a SHA-256 hex binding of base and token. A later re-snapshot counts
 * as current only when generation, base and binding all match. The api method checks this both
 * before the request and after reading the response, so a connection change mid-request throws
 * instead of returning data.
 */
package kr.cynetia.pet.dev

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Owner-credentialed Jay endpoints only operate while the captured connection
 * snapshot (generation, base and credential binding) is still current.
 */
object JaySessionTransport {

    data class Snapshot(
        val generation: Long,
        val base: String,
        val credential: String,
        val binding: String,
    )

    /**
     * Carries the HTTP status plus the server's error code, which is empty when none could be read
     * or it failed validation.
     */
    class Failure(val status: Int, val code: String = "") : Exception("device_server_status_$status")

    @JvmStatic
    fun snapshot(c: Context): Snapshot {
        val generation = JayBackground.generation(c)
        val base = JayBackground.normalized(
            c.getSharedPreferences("jay_private_connection", Context.MODE_PRIVATE).getString("base", "") ?: "",
        )
        val credential = JayBackground.token(c)
        require(credential.isNotBlank())
        /**
         * Re-reading the generation catches a change made while base and token were being read; a
         * mismatch throws IllegalStateException.
         */
        check(generation == JayBackground.generation(c))
        /**
         * The NUL separator keeps field boundaries distinct, so base "ab" with token "c" hashes
         * differently from "a" with "bc".
         */
        val material = base + "\u0000" + credential
        val binding = MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return Snapshot(generation, base, credential, binding)
    }

    @JvmStatic
    fun current(c: Context, s: Snapshot): Boolean =
        runCatching {
            val n = snapshot(c)
            // Any exception from snapshot, such as a blank token, counts as not current.
            n.generation == s.generation && n.base == s.base && n.binding == s.binding
        }.getOrDefault(false)

    @JvmStatic
    fun api(c: Context, s: Snapshot, path: String, body: JSONObject? = null): JSONObject {
        require(path in setOf("/v2/ops/account", "/v2/ops/devices/commands", "/v2/ops/devices/events"))
        // Only the events path may send a body; a body makes the request a POST, otherwise it
        // stays the default GET.
        require(path == "/v2/ops/devices/events" || body == null)
        check(current(c, s))
        val x = URL(s.base + path).openConnection() as HttpURLConnection
        try {
            // A 3xx response is not followed, so it falls into the non-2xx branch and raises
            // Failure.
            x.instanceFollowRedirects = false
            x.connectTimeout = 10_000
            x.readTimeout = 15_000
            x.setRequestProperty("Authorization", "Bearer ${s.credential}")
            x.setRequestProperty("Accept", "application/json")
            if (body != null) {
                x.requestMethod = "POST"
                x.doOutput = true
                x.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                x.outputStream.use { it.write(bytes) }
            }
            val status = x.responseCode
            if (status !in 200..299) {
                val code = runCatching {
                    val stream = x.errorStream ?: return@runCatching ""
                    stream.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(512)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // A longer error body throws inside runCatching, which leaves the code
                            // empty.
                            require(out.size() + read <= 4096)
                            out.write(buffer, 0, read)
                        }
                        JSONObject(out.toString("UTF-8")).optString("code")
                    }.takeIf { it.matches(Regex("[a-z0-9_]{1,100}")) }.orEmpty()
                }.getOrDefault("")
                throw Failure(status, code)
            }
            val raw = x.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A success body over 2 MiB throws IllegalArgumentException out of api.
                    require(out.size() + read <= 2 * 1024 * 1024)
                    out.write(buffer, 0, read)
                }
                out.toString("UTF-8")
            }
            // The response is only returned if the snapshot is still current.
            check(current(c, s))
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            // Runs on every exit, including a thrown Failure or failed check.
            x.disconnect()
        }
    }
}
