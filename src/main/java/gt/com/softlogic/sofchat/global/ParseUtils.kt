/*
 * Builds objects from JSON with Gson, either from a string or from an Intent's "EXTRA_JSON" string
 * extra, and reformats UTC timestamps for display. A null Intent, a missing or empty string, or
 * malformed JSON all yield null instead of throwing, with any exception printed.
 */
package gt.com.softlogic.sofchat.global

import android.content.Intent
import android.text.TextUtils
import com.google.gson.Gson
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ParseUtils {

    /**
     * A null or empty string returns null without reaching Gson.
     */
    fun <T> parseJsonObject(strJson: String?, tClass: Class<T>): T? {
        return if (!TextUtils.isEmpty(strJson)) {
            try {
                Gson().fromJson(strJson, tClass)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
    }

    /**
     * Hands the extra to the string overload, so the same null rules apply.
     */
    fun <T> parseJsonObject(data: Intent?, tClass: Class<T>): T? {
        return if (data != null) {
            val strJson = data.getStringExtra("EXTRA_JSON")
            parseJsonObject(strJson, tClass)
        } else null
    }

    /**
     * Taking a Type lets generic lists keep their element type; the result is cast to T unchecked,
     * so a wrong T fails only where it is used.
     */
    fun <T> parseJsonArray(data: Intent?, type: Type): T? {
        if (data != null) {
            val strJson = data.getStringExtra("EXTRA_JSON")
            if (!TextUtils.isEmpty(strJson)) {
                try {
                    return Gson().fromJson(strJson, type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
        }
        return null
    }

    /**
     * Reads the input as UTC (its 'Z') and gives the device's local time; e.g.
     * "2021-03-05T14:07:09.123Z" becomes "05/03/2021 08:07:09" at UTC-6. Returns "" on failure.
     */
    fun convertDateFormat(orig: String): String {
        var formattedDate = ""
        try {
            val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(orig)
            formattedDate = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(parsedDate)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return formattedDate
    }
}
