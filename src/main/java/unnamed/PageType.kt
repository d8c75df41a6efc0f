/*
 * Selects which title and description showCommonDialog puts in its dialog.
 */
package unnamed

enum class PageType {
    About,
    Terms,
    Privacy
}
