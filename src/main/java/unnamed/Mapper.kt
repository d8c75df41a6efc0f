/*
 * Single-method interface mapping any nullable value to another nullable value.
 */
package unnamed

interface Mapper {

    fun invoke(`object`: Any?): Any?
}
