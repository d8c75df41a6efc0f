package unnamed

/** Calculates the final element of a bounded arithmetic progression. */
fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
    if (step > 0) {
        // Example: start 0, end 10, step 3 gives 10 - (1 - 0) = 9, matching 0, 3, 6, 9.
        return if (start >= end) end else end - differenceModulo(end, start, step)
    }
    else if (step < 0) {
        return if (start <= end) end else end + differenceModulo(start, end, -step)
    }
    else
        throw IllegalArgumentException("Step is zero.")
}

// difference between two modulo values within a range, result is "a - b" in modulo
fun differenceModulo(a: Int, b: Int, c: Int): Int {
    return mod(mod(a, c) - mod(b, c), c)
}

fun mod(x: Int, y: Int): Int {
    val z = x % y
    // Kotlin % keeps the dividend's sign; adding y turns -1 % 3 = -1 into 2.
    return if (z >= 0) z else z + y
}
