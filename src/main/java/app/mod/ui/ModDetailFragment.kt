/*
 * Shows one catalog entry chosen by an index passed in its arguments. It first shows the static
 * image and title from AppX.catalog, then swaps in a title, a longer text and a logo scraped from
 * the entry's web page by a background task. onCreate turns the index into page and download URLs
 * before onViewCreated uses them. Scraped values pass through DataHolder fields, written on the
 * worker thread and read in onPostExecute, and are then kept in three companion LruCaches keyed by
 * index, so showing the same entry again skips the network. The download button hands the file to
 * the system DownloadManager, asking for storage permission first on API 23 and later.
 */
package app.mod.ui

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import org.jsoup.Jsoup
import org.minecraftmods.modaddo.AppX
import org.minecraftmods.modaddo.R

class ModDetailFragment : Fragment(R.layout.fragment_mod) {
    /**
     * Receives the answer to the storage request made by the download button. Only one permission
     * is requested, so the first result is the one that counts; the download then uses the
     * downloadUrl set in onCreate.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload(downloadUrl)
            } else {
                showToast(R.string.error_permission)
            }
        }
    }
    private val permissionRequestCode = 12
    /**
     * Relative folder inside public external storage; startDownload names the file after the last
     * path segment of the URL.
     */
    private val downloadDirectory = "/games/com.mojang/"
    override fun onDestroyView() {
        super.onDestroyView()
        // The flag guards the unregister call, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (receiverRegistered) {
            activity?.unregisterReceiver(downloadReceiver)
            receiverRegistered = false
        }
    }
    /**
     * A position in the catalog lists, used to index the images, titles, page URLs, download URLs
     * and the three caches.
     */
    private var modIndex = 0
    private lateinit var downloadUrl : String
    private lateinit var pageUrl : String
    private lateinit var downloader : DownloadManager
    private var receiverRegistered = false
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showToast(R.string.message_download)
        }
    }
    /**
     * Runs on every construction, including recreation by the system, so it always comes before
     * onCreate indexes the catalog lists.
     */
    init {
        AppX.catalog.initialize()
    }
    private var otherModsUrl : String = "http://apps.example/cross"
    /**
     * Relies on onCreate having already set modIndex, pageUrl and downloadUrl.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The catalog image and title are placeholders until the cached or scraped values below
        // replace them.
        requireView().findViewById<ImageView>(R.id.modImageView).setImageResource(
            AppX.catalog.imageResIds()[modIndex]
        )
        requireView().findViewById<TextView>(R.id.modTextView).setText(
            AppX.catalog.titleResIds()[modIndex]
        )
        requireView().findViewById<Button>(R.id.buttonDownload)
            .setOnClickListener {
                // Below API 23 the permission is granted at install time, so only newer versions
                // check it at runtime. The result comes back through onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
                } else {
                    startDownload(downloadUrl)
                }
            }
        requireView().findViewById<Button>(R.id.buttonOtherMods).setOnClickListener {
            try {
                // Throws ActivityNotFoundException when no installed app handles a VIEW intent for
                // this URL.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(otherModsUrl)))
            }catch (ex : ActivityNotFoundException){
                showToast(R.string.error_url_opening)
                Log.e("Mod Fragment", "CANNOT OPEN URL: NO APPS, ${ex.localizedMessage}")
            }
        }
        // A hit in textCache counts as a hit for all three caches, since onPostExecute fills them
        // together. imageCache has no entry when no logo loaded, and setImageBitmap(null) then
        // leaves the image empty.
        val cached = textCache.get(modIndex)
        if (cached == null) {
            PageLoadTask().execute(pageUrl)
        } else {
            requireView().findViewById<TextView>(R.id.modFullTextView).setText(
                fullTextCache[modIndex]
            )
            requireView().findViewById<TextView>(R.id.modTextView).setText(
                cached
            )
            requireView().findViewById<ImageView>(R.id.modImageView).setImageBitmap(
                imageCache[modIndex]
            )
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments are missing, the index is 0. An index past the end of the catalog lists
        // throws IndexOutOfBoundsException here.
        modIndex = arguments?.getInt(modIndexArg) ?:0
        pageUrl = AppX.catalog.pageUrls()[modIndex]
        downloadUrl = AppX.catalog.downloadUrls()[modIndex]
    }
    /**
     * The fragment must be attached, because the cast fails when activity is null.
     */
    private fun showToast(id: Int, length: Int = Toast.LENGTH_LONG) {
        Toast.makeText(activity as Context, id, length).apply {
            setGravity(Gravity.CENTER_HORIZONTAL,0,0)
            show()
        }
    }
    private fun startDownload(url: String) {
        downloader = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The request saves to the public external folder, may use Wi-Fi or mobile data, and lets
        // the media scanner index the file.
        val request = DownloadManager.Request(Uri.parse(url)).
        setDestinationInExternalPublicDir(downloadDirectory, Uri.parse(url).lastPathSegment).
        setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE).
        setTitle("")
        request.allowScanningByMediaScanner()
        downloader.enqueue(request)
        // The receiver is registered at the first enqueue and unregistered with the view. It reacts
        // to any completed download broadcast, not only this request.
        if (!receiverRegistered) {
            activity?.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            receiverRegistered = true
        }
    }
    companion object{
        private const val modIndexArg = "arg mod index"
        /**
         * Companion caches are shared by every instance and outlive each fragment. Each holds 8
         * entries and drops the least recently used one.
         */
        private val textCache = LruCache<Int, String>(8)
        private val fullTextCache = LruCache<Int, String>(8)
        private val imageCache = LruCache<Int, Bitmap>(8)
        /**
         * The index goes into the arguments, so it survives when the system recreates the
         * fragment.
         */
        fun newInstance(modIndex: Int): ModDetailFragment {
            return ModDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(modIndexArg, modIndex)
                }
            }
        }
    }
    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread. The result is
     * null when the page fails to load, "" when the page lacks the expected structure, and
     * otherwise the title text.
     */
    private inner class PageLoadTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String?): String? {
            val root = params[0] ?: "http://pages.example/push/"
            // Cleared first, so a page without them shows none of the previous entry's.
            DataHolder.fullText = ""
            DataHolder.logo = null
            val result = try {
                // Timeout is 30000 ms.
                Jsoup.connect(root)
                    .header("Content-type", "text/html")
                    .timeout(30000)
                    .get()
            } catch (ex : IOException) {
                // Offline, timed out or an HTTP error: nothing is shown or cached.
                Log.e("Parser", "Failed loading page: ${ex.localizedMessage}")
                return null
            }
            var text : String
            try {
                // The first element with class home_text holds the title in its first child and
                // the full text in its second child.
                text = result.
                getElementsByClass("home_text")[0].child(0).text()
            } catch (ex : Exception) {
                Log.e("Parser", "Error parsing: ${ex.localizedMessage}")
                return ""
            }
            try {
                DataHolder.fullText = result.getElementsByClass(
                    "home_text"
                )[0].child(1).text()
                var src = ""
                // Uses the first img that has a src. If there is none, src stays "" and the page
                // root itself is fetched as the image.
                for (element in result.getElementsByTag("img")) {
                    if (element.hasAttr("src")) {
                        src = element.attr("src")
                        break
                    }
                }
                // src is always appended to root: a root ending in "/" plus "logo.png" becomes
                // root followed by "logo.png".
                src = root + src
                var bmp: Bitmap?
                try {
                    val logoStream = URL(src).openStream()
                    val byteStream = ByteArrayOutputStream()
                    var byte : Int
                    logoStream.use {
                        do {
                            // Copies one byte at a time until read returns -1. use closes the
                            // network stream.
                            byte = logoStream.read()

                            if (byte != -1) {
                                byteStream.write(byte)
                            }
                        } while (byte != -1)
                    }
                    byteStream.close()
                    val imageData = byteStream.toByteArray()
                    // decodeByteArray returns null when the bytes are not a decodable image.
                    bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                } catch (ex : IOException) {
                    bmp = null
                    Log.e("Parser", "Failed download logo:  ${ex.localizedMessage}")
                }
                DataHolder.logo = bmp
            } catch (ex : Exception) {
                Log.e("Parser", "Error parsing: ${ex.localizedMessage}")
            }
            return text
        }

        override fun onPostExecute(text: String?) {
            // An empty string is not null, so it is still shown and cached. The view check drops
            // results that arrive after the view is gone.
            if (text != null && view?.findViewById<TextView>(R.id.modTextView) != null) {
                requireView().findViewById<TextView>(R.id.modTextView).setText(
                    text
                )
                requireView().findViewById<TextView>(R.id.modFullTextView).setText(
                    DataHolder.fullText
                )
                requireView().findViewById<ImageView>(R.id.modImageView).setImageBitmap(
                    DataHolder.logo
                )
                // These puts make a later showing of the same index read from the caches instead
                // of the network.
                textCache.put(modIndex, text)
                fullTextCache.put(modIndex, DataHolder.fullText)
                // LruCache rejects null values, so a missing logo is not cached
                DataHolder.logo?.let { imageCache.put(modIndex, it) }
            }
        }
    }
}
