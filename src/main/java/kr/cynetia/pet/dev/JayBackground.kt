package kr.cynetia.pet.dev

import android.content.Context

/**
 * The stored connection to the person's own Jay server. Each connect bumps the generation, so a
 * snapshot taken before it is no longer current.
 */
object JayBackground {

    private fun prefs(c: Context) = c.getSharedPreferences("jay_private_connection", Context.MODE_PRIVATE)

    @JvmStatic
    fun generation(c: Context): Long = prefs(c).getLong("generation", 0L)

    @JvmStatic
    fun normalized(base: String): String = JayServerOrigin.normalize(base)

    @JvmStatic
    fun token(c: Context): String = prefs(c).getString("token", "") ?: ""

    /** Nothing is stored unless the origin is trusted and the credential is not blank. */
    @JvmStatic
    fun connect(c: Context, base: String, token: String): Long {
        val origin = normalized(base)
        require(token.isNotBlank()) { "Jay credential required" }
        val next = generation(c) + 1
        check(prefs(c).edit().putString("base", origin).putString("token", token.trim())
            .putLong("generation", next).commit())
        return next
    }
}
