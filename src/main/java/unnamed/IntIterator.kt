package unnamed

/**
 * An [Iterator] over `Int` values whose elements are supplied by [nextInt].
 */
public abstract class IntIterator : Iterator<Int> {
    abstract fun nextInt(): Int

    /**
     * Final, so subclasses supply values only through nextInt. Each value is boxed.
     */
    override final fun next() = nextInt()
}
