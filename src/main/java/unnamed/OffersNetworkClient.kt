/*
 * Talks to the offers HTTP service with HttpURLConnection on the IO dispatcher. It checks for a
 * newer app version, validates a user's subscription, and loads offer lists: the first page, an
 * older page and search results. Each call opens one connection with the shared timeouts, reads
 * the whole body as text, and disconnects in finally. Offer lists are decoded as NetworkOffer JSON
 * by the shared json instance, each time is rewritten by formatOfferTime, and the results are
 * mapped to Offer. The version check turns any error into false, while the list and subscription
 * calls log the error and rethrow it.
 */
package unnamed

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

object OffersNetworkClient {

    /**
     * Holds the endpoint pieces and the timeout used by every request. baseUrl must end with a
     * slash because endpoint names are appended to it with no separator.
     */
    private object ConfigInternal {
        const val offersEndpoint = "offers.php"
        val baseUrl: String = "https://api.example/service/offers/"
        val versionUrl: String = "https://api.example/service/authorization/version.php"
        /**
         * In milliseconds, and applied to both the connect and the read timeout of each
         * connection.
         */
        val timeoutMillis: Int = 10000
    }

    suspend fun checkForUpdate(currentVersion: String): Boolean = withContext(Dispatchers.IO) {
        val url = URL(ConfigInternal.versionUrl)
        Log.d("OffersNetworkClient", "Checking for update with: $url")
        val connection = url.openConnection() as HttpURLConnection
        
        connection.connectTimeout = ConfigInternal.timeoutMillis
        connection.readTimeout = ConfigInternal.timeoutMillis

        try {
            val responseString = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d("OffersNetworkClient", "Version response: $responseString")
            val jsonObject = JSONObject(responseString)
            // If the "version" key is missing, this falls back to currentVersion, so the
            // comparison gives 0 and the result is false.
            val latestVersion = jsonObject.optString("version", currentVersion)
            
            Log.d("OffersNetworkClient", "Current: $currentVersion, Latest: $latestVersion")
            // True only when the server's version is strictly greater than the current one.
            return@withContext compareVersions(latestVersion, currentVersion) > 0
        } catch (e: Exception) {
            Log.e("OffersNetworkClient", "Error checking version", e)
            return@withContext false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Compares the versions segment by segment as integers and returns negative, zero or positive.
     * A segment that is not a number counts as 0, and missing trailing segments count as 0. For
     * "1.10" vs "1.9", the lists are [1,10] and [1,9], so index 1 gives 10 > 9 and the result is
     * positive. "1.2" vs "1.2.0" gives 0.
     */
    private fun compareVersions(v1: String, v2: String): Int {
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }
        
        val size = maxOf(parts1.size, parts2.size)
        for (i in 0 until size) {
            val p1 = parts1.getOrElse(i) { 0 }
            val p2 = parts2.getOrElse(i) { 0 }
            if (p1 != p2) return p1.compareTo(p2)
        }
        return 0
    }

    /**
     * Callers can pass their own baseUrl, which must end with a slash for the same reason as the
     * default.
     */
    suspend fun fetchOffers(userId: String, baseUrl: String = ConfigInternal.baseUrl): List<Offer> = withContext(Dispatchers.IO) {
        val urlString = "${baseUrl}${ConfigInternal.offersEndpoint}?user=${userId}&platform=android"
        val url = URL(urlString)
        Log.d("OffersNetworkClient", "Fetching from: $url")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = ConfigInternal.timeoutMillis
        connection.readTimeout = ConfigInternal.timeoutMillis
        try {
            val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d("OffersNetworkClient", "Received JSON: $jsonString")
            // Malformed JSON or a missing required field throws here; the catch logs the error and
            // rethrows it to the caller. The time is reformatted before Offer is built, so every
            // Offer carries display text rather than the raw server timestamp.
            return@withContext json
                .decodeFromString<List<NetworkOffer>>(jsonString)
                .map { it.copy(time = formatOfferTime(it.time)) }
                .map { Offer(it.id, it.time, it.text, it.link) }
        } catch (e: Exception) {
            Log.e("OffersNetworkClient", "Error fetching offers", e)
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks the paginated endpoint for offers relative to beforeId. Unlike the other list calls, it
     * always uses the configured baseUrl and does not log the URL.
     */
    suspend fun fetchMoreOffers(userId: String, beforeId: Int): List<Offer> = withContext(Dispatchers.IO) {
        val urlString = "${ConfigInternal.baseUrl}offers-paginated.php?id=$beforeId&user=${userId}&platform=android"
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        
        connection.connectTimeout = ConfigInternal.timeoutMillis
        connection.readTimeout = ConfigInternal.timeoutMillis

        try {
            val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
            return@withContext json
                .decodeFromString<List<NetworkOffer>>(jsonString)
                .map { it.copy(time = formatOfferTime(it.time)) }
                .map { Offer(it.id, it.time, it.text, it.link) }
        } catch (e: Exception) {
            Log.e("OffersNetworkClient", "Error fetching more offers", e)
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Input format: yyyy-MM-dd HH:mm:ss (Moscow time), converted to the device timezone.
     * Output format: "Сегодня, HH:mm" for today, otherwise yyyy-MM-dd HH:mm.
     * Returns the input unchanged if it cannot be parsed.
     */
    fun formatOfferTime(raw: String): String {
        // The formatters are built again on each call.
        val rawFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val todayTimeFormat = DateTimeFormatter.ofPattern("'Сегодня,' HH:mm")
        val dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        return try {
            val moscowZone = ZoneId.of("Europe/Moscow")
            val deviceZone = ZoneId.systemDefault()
            // The raw value is read as Moscow wall-clock time and moved to the same instant in the
            // device zone. For example, 12:00:00 in Moscow (UTC+3) becomes 10:00 on a device at
            // UTC+1.
            val moscowTime = LocalDateTime.parse(raw, rawFormatter)
                .atZone(moscowZone)
                .withZoneSameInstant(deviceZone)
                .toLocalDateTime()
            // today uses the system default zone, as deviceZone does. So a time that the
            // conversion pushes across midnight is judged by its converted date and shown with the
            // full date.
            val today = LocalDate.now()
            if (moscowTime.toLocalDate() == today) {
                moscowTime.format(todayTimeFormat)
            } else {
                moscowTime.format(dateTimeFormat)
            }
        } catch (e: Exception) {
            // Any parse or zone failure returns the raw string, so one bad timestamp never fails
            // the whole list.
            raw
        }
    }

    suspend fun searchOffers(
        query: String,
        userId: String,
        baseUrl: String = ConfigInternal.baseUrl,
        beforeId: Int = 0
    ): List<Offer> = withContext(Dispatchers.IO) {
        // Encodes the query for the URL, so spaces become '+' and non-ASCII text becomes
        // percent-escaped UTF-8.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        // With the default beforeId of 0, or a negative value, no id is sent and the first page is
        // requested. A positive value adds &id= to page back.
        val idParam = if (beforeId > 0) "&id=$beforeId" else ""
        val urlString = "${baseUrl}search.php?user=${userId}&search=$encodedQuery&platform=android$idParam"
        val url = URL(urlString)
        Log.d("OffersNetworkClient", "Searching offers with: $url")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = ConfigInternal.timeoutMillis
        connection.readTimeout = ConfigInternal.timeoutMillis
        try {
            val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d("OffersNetworkClient", "Received Search JSON: $jsonString")
            return@withContext json
                .decodeFromString<List<NetworkOffer>>(jsonString)
                .map { it.copy(time = formatOfferTime(it.time)) }
                .map { Offer(it.id, it.time, it.text, it.link) }
        } catch (e: Exception) {
            Log.e("OffersNetworkClient", "Error searching offers", e)
            throw e
        } finally {
            connection.disconnect()
        }
    }

    suspend fun validateSubscription(userId: String): Boolean = withContext(Dispatchers.IO) {
        val urlString = "https://api.example/service/authorization/validation.php?user=${userId}&platform=android"
        val url = URL(urlString)
        Log.d("OffersNetworkClient", "Validating subscription with: $url")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = ConfigInternal.timeoutMillis
        connection.readTimeout = ConfigInternal.timeoutMillis
        try {
            // The 403 check comes before reading inputStream, because HttpURLConnection throws an
            // IOException when the input stream is read on an error status. So 403 means false,
            // while other error statuses throw and are rethrown.
            if (connection.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return@withContext false
            }
            val responseString = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d("OffersNetworkClient", "Subscription validation response: $responseString")
            val jsonObject = JSONObject(responseString)
            // A missing or non-boolean "success" field gives false.
            return@withContext jsonObject.optBoolean("success", false)
        } catch (e: Exception) {
            Log.e("OffersNetworkClient", "Error validating subscription", e)
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /**
     * ignoreUnknownKeys lets the server add fields to an offer without breaking decoding. The
     * property is set when the object is first used, before any of its functions run.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
