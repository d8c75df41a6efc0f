/*
 * Compares length characters from thisOffset with other from otherOffset through Java's
 * String.regionMatches, using its case-insensitive overload only when ignoreCase is true.
 */
package unnamed

public fun String.regionMatches(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    return if (!ignoreCase)
        (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)
    else
        (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
}
