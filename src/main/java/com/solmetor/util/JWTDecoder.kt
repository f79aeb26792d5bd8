/*
 * Splits a dot-separated token, decodes the header and body segments from URL-safe Base64 to UTF-8
 * text, logs both, and parses the body with Gson into JWTDecodeResponse.
 */
package com.solmetor.util

import android.util.Base64
import com.google.gson.Gson
import com.solmetor.util.MyLog.Companion as MyLog

class JWTDecoder {

    private fun getJson(encoded: String): String {
        val decodedMessage = Base64.decode(encoded, Base64.URL_SAFE)
        return String(decodedMessage, Charsets.UTF_8)
    }

    fun decode(encodedToken: String): JWTDecodeResponse? {
        return try {
            val split = encodedToken.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
            MyLog.d("JWT_DECODED", "Header: " + getJson(split[0]))
            MyLog.d("JWT_DECODED", "Body: " + getJson(split[1]))

            val body = getJson(split[1])

            Gson().fromJson(body, JWTDecodeResponse::class.java)
        } catch (e: Exception) {
            // Any failure gives null, for example a token with fewer than two segments or a
            // segment that is not valid Base64.
            null
        }

    }
}
