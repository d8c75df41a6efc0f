package unnamed

/** Creates an [ArrayList] filled from the elements of a collection.  */
public fun <T> Collection<T>.toMutableList(): List<T> {
    // A new copy, so later changes to the source do not show in the result.
    return ArrayList(this)
}
