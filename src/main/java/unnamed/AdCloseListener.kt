package unnamed

/**
 * Calls f() on the ad it was built with whenever j() fires.
 */
class AdCloseListener(private val ad: ss) : ms() {
    override fun j() {
        ad.f()
    }
}
