/*
 * Shared driver for the Robolectric tests. PageServer answers the app's page fetches, start and
 * launch boot the app from its manifest, and the tap helpers idle the paused main looper after
 * each click so that posted work runs. awaitPages depends on page tasks running on AsyncTask's
 * serial executor: a marker queued behind them can finish only after they do. Test classes enable
 * LegacyStorageRequest through their Config shadows.
 */
package org.minecraftmods.modaddo

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Loopback web server for the catalog's pages. The JVM's proxy setting sends the app's http
 * requests, with their whole URL, here. A page at URL u has "Short u" and "Full u" in its home_text
 * element, and logo.png, a 5 x 3 PNG; the first entry's page has no home_text.
 */
object PageServer {
    /**
     * Every requested URL, in arrival order. The list is synchronized because the server's handler
     * thread appends to it while the test thread reads its size.
     */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var server: HttpServer? = null

    fun start() {
        // An already running server is reused, so repeated start calls within one JVM keep one
        // port. Port 0 lets the OS choose a free port.
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val url = exchange.requestURI.toString()
                requests += url
                val body = when {
                    // This case is checked first, so a logo request never receives the HTML body.
                    url.endsWith("/logo.png") -> ByteArrayOutputStream().also {
                        ImageIO.write(BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", it)
                    }.toByteArray()
                    // This is the path of the first catalog entry, whose page deliberately lacks a
                    // home_text element.
                    url.endsWith("/sky-islands/") -> "<html><body><p>No text here</p></body></html>".toByteArray()
                    else -> ("<html><body><div class=\"home_text\"><p>Short $url</p><p>Full $url</p></div>" +
                        "<img src=\"logo.png\"></body></html>").toByteArray()
                }
                // The declared length is the exact byte count, so the client can read the body to
                // its end.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        server = running
        // The proxy is set on every call, which also restores routing after a test has pointed the
        // proxy port elsewhere.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", running.address.port.toString())
    }
}

/** Starts the app as Android does: the manifest's application, then its launcher activity. */
fun start(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    // This fails at once if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup drives create, start, postCreate, resume and visible, so the views are laid out before
    // any test reads them.
    return Robolectric.buildActivity(launcher, intent).setup()
}

/**
 * The cast throws if the manifest's launcher is not ModActivity.
 */
fun launch() = start().get() as ModActivity

/**
 * Runs everything that is due on the main looper. In paused looper mode, posted work waits until
 * this call.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * findViewHolderForAdapterPosition returns null for a row without a bound holder, such as one off
 * screen, and the !! then throws.
 */
fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.modItemsView).let { list ->
    (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

fun tapRow(activity: Activity, index: Int) {
    rows(activity)[index].performClick()
    idle()
}

/**
 * which is one of the DialogInterface.BUTTON_ constants, and it is applied to the most recently
 * created dialog.
 */
fun dialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idle()
}

/** Waits for the page tasks started so far, then runs their onPostExecute. */
fun awaitPages() {
    val done = CountDownLatch(1)
    // The serial executor runs its tasks one at a time in order, so this marker runs only after
    // every page task queued before it.
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    // The wait gives up silently after 30 seconds; the test's later assertions then fail instead.
    done.await(30, TimeUnit.SECONDS)
    // The task results are posted to the main looper, so idling is what delivers onPostExecute.
    idle()
}

/** Taps the entry's row, says Okay when it is locked, and waits for its page. */
fun openEntry(activity: Activity, index: Int) {
    tapRow(activity, index)
    // A locked entry shows a confirmation dialog first, and only its positive button goes on to
    // the ad and the page.
    if (AppX.catalog.lockedFlags()[index]) dialogButton(DialogInterface.BUTTON_POSITIVE)
    awaitPages()
}

/**
 * DownloadManager.Request as on a device with the app's legacy storage (target 28): the public
 * directory lies under external storage, which Robolectric keeps in a temporary folder.
 */
@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    public override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        // The path is built from the external storage root that Robolectric supplies, instead of
        // the framework's public directory lookup.
        val dir = File(Environment.getExternalStorageDirectory(), dirType)
        // mkdirs returns false without error when the folder already exists.
        dir.mkdirs()
        // Records the destination as dir plus subPath, which the tests read back as the request's
        // destination.
        setDestinationFromBase(dir, subPath)
        return request
    }
}
