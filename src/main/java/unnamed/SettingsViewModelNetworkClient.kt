/*
 * Fetches a user's settings by GET on the IO dispatcher with the name URL-encoded into the query.
 * It reads the whole body, decodes it as SettingsResponse and wraps it in SettingsUiState.Success.
 * Any thrown error is logged and turned into null, which the caller maps to its Error state.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object SettingsViewModelNetworkClient {
    private object ConfigInternal {
        val timeoutMillis = 5000
    }

    /**
     * Extra fields in the response are skipped instead of failing decoding.
     */
    internal val json: Json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun fetchSettings(user: String): SettingsUiState.Success? = withContext(
        Dispatchers.IO) {
        return@withContext try {
            val url = URL("https://api.example/app/settings/user.php?user=${URLEncoder.encode(user, "UTF-8")}")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = ConfigInternal.timeoutMillis
                readTimeout = ConfigInternal.timeoutMillis
                requestMethod = "GET"
            }

            // disconnect runs in finally, so the connection is released even when reading throws,
            // for example on an HTTP error status.
            val response = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }

            val decoded: SettingsResponse = json.decodeFromString(SettingsResponse.serializer(), response)
            SettingsUiState.Success(decoded)
        } catch (e: Throwable) {
            Log.e("SettingsViewModelNetworkClient", "Error fetching settings", e)
            null
        }
    }
}
