/*
 * A content-type function that returns null for every item.
 */
package unnamed

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?) = null
}
