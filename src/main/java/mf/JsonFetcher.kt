package mf

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Reads a JSON object over HTTP (blocking: call it off the main thread). */
object JsonFetcher {
    /** The JSON object at the URL, or null when it could not be read (logged when [logErrors]). */
    @JvmStatic
    fun fetch(url: String, logErrors: Boolean): JSONObject? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP ${connection.responseCode}")
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            if (logErrors) util.Logger.error("JsonFetcher", "Could not fetch $url: $e")
            null
        }
    }
}
