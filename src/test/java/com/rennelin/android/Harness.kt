package com.rennelin.android

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration
import java.time.Instant
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ApiClient
import unnamed.Prefs

/**
 * The stand-in server of stubs/server, run by the tests and the start on a data file. Its process
 * is kept in the system properties, which every Robolectric sandbox shares.
 */
object StandInServer {
    /**
     * Properties is a Hashtable of any objects, so it can hold the Process itself and not only
     * strings.
     */
    private val running = System.getProperties()

    fun start(data: String) {
        // A live server on the same data file is reused, so tests on TEST_DATA start it only once
        // per run.
        if ((running["standin.process"] as Process?)?.isAlive == true && running["standin.data"] == data) return
        stop()
        running["standin.process"] = ProcessBuilder("java", "stubs/server/StandIn.java", "8079", data, "8037")
            .redirectErrorStream(true).redirectOutput(File("target/standin.log")).start()
        running["standin.data"] = data
        for (port in listOf(8079, 8037)) {
            // Each port gets 201 tries 50 ms apart, about ten seconds; the last failed try throws
            // instead of sleeping.
            for (i in 0..200) {
                try {
                    Socket("127.0.0.1", port).close()
                    break
                } catch (e: IOException) {
                    check(i < 200) { "the stand-in server did not start: see target/standin.log" }
                    Thread.sleep(50)
                }
            }
        }
    }

    /**
     * Removing the key first keeps start from seeing a destroyed process, and waitFor blocks until
     * the process exits.
     */
    fun stop() {
        (running.remove("standin.process") as Process?)?.let { it.destroy(); it.waitFor() }
    }

    init {
        Runtime.getRuntime().addShutdownHook(Thread { (running["standin.process"] as Process?)?.destroy() })
    }
}

/** Sets the device clock, which starts near 1970 under Robolectric, to the real time moved by offset. */
fun setDeviceClock(offset: Duration = Duration.ZERO) {
    SystemClock.setCurrentTimeMillis(Instant.now().plus(offset).toEpochMilli())
}

/** Runs the main looper and lets the app's background threads work until done holds, or fails. */
fun waitFor(what: String, done: () -> Boolean) {
    // Each round advances the looper 100 ms and then sleeps 20 ms of real time for background
    // threads, for up to 20 real seconds.
    val until = Instant.now().plusSeconds(20)
    while (Instant.now().isBefore(until)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The visible texts below a view, in order. */
fun texts(view: View): List<String> {
    // A hidden view drops its whole subtree; a view's own text comes before its children's, depth
    // first.
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
    val children = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    return listOfNotNull(own) + children
}

const val TEST_DATA = "src/test/resources/standin.tsv"

/** Writes a data file for the stand-in server: the test data with its splash line replaced. */
fun dataWithSplash(splash: String): String {
    val file = File("target/standin-${splash.hashCode()}.tsv")
    // Only the line whose first tab field is splash is replaced, and it is replaced by the whole
    // given line.
    file.writeText(File(TEST_DATA).readLines().map { if (it.startsWith("splash\t")) splash else it }.joinToString("\n"))
    return file.path
}

/** A stored session for user id, as sign-in leaves it and the splash restores it. */
fun signIn(userId: String = "1") {
    val app = RuntimeEnvironment.getApplication()
    // Prefs takes the value before the key, so this stores s1 under sessionid for the default id.
    Prefs.putString(app, "s$userId", "sessionid")
    Prefs.putString(app, userId, "userid")
    ApiClient.setSessionId("s$userId")
    ApiClient.userId = userId
}
