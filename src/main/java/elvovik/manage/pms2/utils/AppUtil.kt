/*
 * Encodes and decodes values in UTF-8 and checks email syntax; encode and decode return null for
 * null.
 */
package elvovik.manage.pms2.utils

import android.util.Patterns

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The server protocol's encoding: values travel URL-encoded in UTF-8.
 */
object AppUtil {
    private const val ENCODING = "UTF-8"

    fun decode(text: String?): String? = if (text == null) null else URLDecoder.decode(text, ENCODING)

    fun encode(text: String?): String? = if (text == null) null else URLEncoder.encode(text, ENCODING)

    /**
     * The matcher must cover the whole string, so text around an address makes it invalid.
     */
    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
