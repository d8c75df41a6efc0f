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
import org.robolectric.Shadows.shadowOf

/** The stand-in server of stubs/server, run by the tests and the start on a data file. */
object StandInServer {
    private var process: Process? = null
    private var dataFile: String? = null

    fun start(data: String) {
        if (process?.isAlive == true && dataFile == data) return
        stop()
        process = ProcessBuilder("java", "stubs/server/StandIn.java", "8079", data, "8037")
            .redirectErrorStream(true).redirectOutput(File("target/standin.log")).start()
        dataFile = data
        for (i in 0 until 200) {
            try {
                Socket("127.0.0.1", 8079).close()
                return
            } catch (e: IOException) {
                Thread.sleep(50)
            }
        }
        throw IllegalStateException("the stand-in server did not start: see target/standin.log")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }
}

/** Sets the device clock, which starts near 1970 under Robolectric, to the real time moved by offset. */
fun setDeviceClock(offset: Duration = Duration.ZERO) {
    SystemClock.setCurrentTimeMillis(Instant.now().plus(offset).toEpochMilli())
}

/** Runs the main looper and lets the app's background threads work until done holds, or fails. */
fun waitFor(what: String, done: () -> Boolean) {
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
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
    val children = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    return listOfNotNull(own) + children
}
