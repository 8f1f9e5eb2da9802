/*
 * Holds an offer's id, time, content and nullable link as a plain, unserialized value.
 */
package unnamed

data class Offer(
    val id: Int,
    val time: String,
    val content: String,
    val link: String?
)
