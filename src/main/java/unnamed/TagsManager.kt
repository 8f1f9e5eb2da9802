/*
 * Keeps an ordered list of city tags in a Compose state list and persists it as a JSON array
 * string in SharedPreferences. Each mutating method changes the list and then calls save. Loading
 * falls back to the six built-in defaults when nothing is stored or the stored text does not
 * parse.
 */
package unnamed

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class TagsManager(private val prefs: SharedPreferences) {

    private val key = "savedCityTags"
    private val maxTags = 7
    private val defaultTags = listOf("Москва", "Дубай", "Берлин", "Нью-Йорк", "Барселона", "Милан")
    val tags = mutableStateListOf<String>()

    init {
        tags.addAll(loadTags())
    }

    private fun loadTags(): List<String> {
        // A stored empty array "[]" loads as an empty list; defaults apply only when the key is
        // missing or invalid.
        val json = prefs.getString(key, null) ?: return defaultTags
        return try {
            Json.decodeFromString(ListSerializer(String.serializer()), json)
        } catch (e: Exception) {
            defaultTags
        }
    }

    private fun save() {
        prefs.edit().putString(key, Json.encodeToString(ListSerializer(String.serializer()), tags.toList())).apply()
    }

    fun addTag(tag: String): Boolean {
        // Duplicates are checked after trimming, and new tags go to the front; " Paris " is stored
        // as "Paris", and the call fails once seven tags exist.
        if (tags.size >= maxTags || tag.isBlank() || tags.contains(tag.trim())) return false
        tags.add(0, tag.trim())
        save()
        return true
    }

    fun removeTag(index: Int) {
        if (index in tags.indices) {
            tags.removeAt(index)
            save()
        }
    }

    /**
     * The item is removed before reinserting, so moving from 0 to 2 in [A,B,C] gives [B,C,A].
     */
    fun moveTag(from: Int, to: Int) {
        if (from !in tags.indices || to !in tags.indices) return
        val item = tags.removeAt(from)
        tags.add(to, item)
        save()
    }

    /**
     * Saving writes the defaults explicitly, so later loads read them from preferences.
     */
    fun resetToDefault() {
        tags.clear()
        tags.addAll(defaultTags)
        save()
    }
}
