/*
 * Runs the app once in Robolectric with native graphics and reports its screens as console lines
 * and PNG files. The optional open property chooses the entry to show afterwards.
 */
package org.minecraftmods.modaddo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start of the app, not a test (surefire runs it only with -Dtest=Start): Robolectric
 * hosts the app as Android starts it, and this prints what the first screen shows and saves it as
 * target/start.png. With -Dopen=N it then opens entry N as a user does, its page served by
 * PageServer, and prints and saves (target/open.png) the detail screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Native graphics mode makes this draw real pixels. A zero width or height, as before layout,
     * makes createBitmap throw.
     */
    private fun save(activity: Activity, name: String) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        val file = File("target", name)
        // The quality argument is ignored for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${file.absolutePath}")
    }

    @Test
    fun start() {
        val activity = launch()
        println("Started ${activity.application.javaClass.name}, then ${activity.javaClass.name}")
        for (row in rows(activity)) {
            val locked = row.findViewById<View>(R.id.lockRewardedImageView).visibility == View.VISIBLE
            println("Row: ${row.findViewById<TextView>(R.id.modMainTextView).text}${if (locked) " (locked)" else ""}")
        }
        save(activity, "start.png")
        // Without -Dopen the run ends after the first screen; a value that is not a number throws
        // NumberFormatException.
        val index = System.getProperty("open")?.toInt() ?: return
        // The server is started only here, so the plain run sets up no proxy.
        PageServer.start()
        openEntry(activity, index)
        // as? yields null instead of throwing when the image is not a bitmap, and the printout
        // then shows logo null.
        val logo = activity.findViewById<ImageView>(R.id.modImageView).drawable as? BitmapDrawable
        println("Entry $index: short text \"${text(activity, R.id.modTextView)}\", full text \"" +
            "${text(activity, R.id.modFullTextView)}\", logo ${logo?.bitmap?.run { "$width x $height" }}")
        save(activity, "open.png")
    }
}
