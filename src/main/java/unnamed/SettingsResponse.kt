/*
 * Holds one decoded settings payload; without @SerialName, the snake_case property names are the
 * serialized keys.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class   SettingsResponse(
    val active_for: Int,
    val user_role: String,
    val balance: Int,
    val permission: Boolean,
    val phone: String,
    val nickname:String
)
