/*
 * Drives the app's start by hand. It builds the splash, accepts the terms dialog if one appears,
 * and waits until the splash either starts an activity or shows a further dialog. It then pictures
 * that dialog, or builds MainActivity from the started intent. The configured window size and
 * NATIVE graphics give views real sizes and drawn pixels for the pictures.
 */
package com.rennelin.android

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.CheckBox
import com.rennelin.android.activities.MainActivity
import com.rennelin.android.activities.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: the app's start. Starts the stand-in server on stubs/server/sample.tsv (or -Ddata=FILE),
 * sets the device clock to now, opens the launcher activity, accepts the terms and prints what each
 * screen shows; pictures go to target/screens.
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun run() {
        StandInServer.start(System.getProperty("data") ?: "stubs/server/sample.tsv")
        setDeviceClock()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show("splash", splash.window.decorView)
        // getLatestDialog is null when the splash showed no terms dialog, and then nothing needs
        // accepting.
        val terms = ShadowDialog.getLatestDialog()
        if (terms != null) {
            show("terms-dialog", terms.window!!.decorView)
            terms.findViewById<CheckBox>(R.id.checkbox).isChecked = true
            terms.findViewById<View>(R.id.dialogTermsAccept).performClick()
        }
        waitFor("the splash to go on") {
            // peek leaves the intent queued for nextStartedActivity below; a dialog other than
            // terms means the splash stopped at it.
            shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != terms
        }
        val next = shadowOf(splash).nextStartedActivity
        if (next == null) {
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            show("splash-dialog", dialog.window!!.decorView)
            return
        }
        // The splash's own intent starts main, so MainActivity sees exactly what the splash sent.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("the main screen") { texts(main.window.decorView).isNotEmpty() }
        show("main", main.window.decorView)
    }

    private fun show(name: String, root: View) {
        println("== $name")
        texts(root).forEach { println("   $it") }
        // createBitmap rejects a zero width or height, so the root must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: ${out.path})")
    }
}
