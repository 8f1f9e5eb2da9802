/*
 * Models an offer for kotlinx.serialization; link and phone may be missing from input and then
 * default to null, while the other fields are required.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("NetworkOffer")
data class NetworkOffer(
    val id: Int,
    val text: String,
    val link: String? = null,
    val phone: String? = null,
    val time: String,
    val views: Int,
    val rating: Int
)
