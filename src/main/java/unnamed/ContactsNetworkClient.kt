/*
 * Runs two HTTP GET requests on the IO dispatcher: a phone-number search that decodes a JSON
 * string array, and a subscription check that reads a boolean success field. Each URL-encodes its
 * argument, applies ConfigInternal's timeouts, reads the whole body and disconnects in finally.
 * Search failures propagate to the caller, while check failures become false.
 */
package unnamed

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

object ContactsNetworkClient {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchContacts(phone: String): List<String> = withContext(Dispatchers.IO) {
        val url = URL("${ConfigInternal.baseUrl}search?phone=${URLEncoder.encode(phone, "UTF-8")}")
        Log.d("ContactsNetworkClient", "Fetching from: $url")

        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = ConfigInternal.timeoutMillis
            readTimeout = ConfigInternal.timeoutMillis

            try {
                // HttpURLConnection's inputStream throws for 4xx and 5xx statuses, so those
                // responses land in the catch.
                inputStream.bufferedReader().use { reader ->
                    val text = reader.readText()
                    Log.d("ContactsNetworkClient", "Received JSON: $text")
                    json.decodeFromString<List<String>>(text)
                }
            } catch (e: Exception) {
                Log.e("ContactsNetworkClient", "Error fetching contacts", e)
                // Rethrowing lets callers tell a failed search apart from a real empty result such
                // as body [].
                throw e
            } finally {
                disconnect()
            }
        }
    }
    suspend fun validateSubscription(userId: String): Boolean = withContext(Dispatchers.IO) {
        val url = URL("https://api.example/wachat/authorization/validation.php?user=${URLEncoder.encode(userId, "UTF-8")}")
        Log.d("ContactsNetworkClient", "Validating subscription with: $url")

        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = ConfigInternal.timeoutMillis
            readTimeout = ConfigInternal.timeoutMillis

            try {
                inputStream.bufferedReader().use {
                    val json = it.readText()
                    Log.d("ContactsNetworkClient", "Subscription validation response: $json")
                    try {
                        // A missing success key gives false; {"success":true} gives true.
                        JSONObject(json).optBoolean("success", false)
                    } catch (e: Exception) {
                        Log.e("ContactsNetworkClient", "JSON parsing error", e)
                        false
                    }
                }
            } catch (e: Exception) {
                Log.e("ContactsNetworkClient", "Error validating subscription", e)
                // Network and status errors return the same false as an explicit denial.
                false
            } finally {
                disconnect()
            }
        }
    }

    private object ConfigInternal {
        const val baseUrl = "https://contacts.example/contact/"
        /**
         * Applied to connect and read separately, so one request may wait about 10 seconds in
         * total.
         */
        const val timeoutMillis = 5000 // 5 seconds
    }
}
