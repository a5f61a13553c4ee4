/*
 * Covers how the detail screen fills itself from an entry's page. It takes the text and logo from
 * PageServer and reuses the in-memory text cache. It also covers a page without home_text and
 * recovery after a failed fetch.
 */
package org.minecraftmods.modaddo

import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import android.widget.ImageView
import app.mod.ui.ModDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class DetailPageTest {
    @Before
    fun servePages() = PageServer.start()

    private fun assertPageShown(activity: ModActivity, page: String) {
        assertEquals("Short $page", text(activity, R.id.modTextView))
        assertEquals("Full $page", text(activity, R.id.modFullTextView))
        // PageServer's logo is 5 x 3, so these sizes show the bitmap came from the fetched page.
        val logo = (activity.findViewById<ImageView>(R.id.modImageView).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(5, 3), listOf(logo.width, logo.height))
    }

    @Test
    fun entriesShowTheirOwnPageAndReopenFromTheCache() {
        val activity = launch()
        for (index in listOf(1, 2)) {
            openEntry(activity, index)
            assertPageShown(activity, AppX.catalog.pageUrls()[index])
            activity.onBackPressed()
            idle()
        }
        // This snapshot is taken after entries 1 and 2 were fetched; reopening entry 1 from the
        // cache must add no request.
        val requests = PageServer.requests.size
        openEntry(activity, 1)
        assertPageShown(activity, AppX.catalog.pageUrls()[1])
        assertEquals(requests, PageServer.requests.size)
    }

    @Test
    fun pageWithoutHomeTextShowsAnEmptyShortText() {
        val activity = launch()
        openEntry(activity, 0)
        // With no home_text element, the short text is empty rather than the catalog title.
        assertEquals("", text(activity, R.id.modTextView))
    }

    /**
     * The static text cache is cleared by reflection first, since an earlier test in this JVM may
     * have left entry 1 cached, and then no fetch would happen.
     */
    @Test
    fun pageThatCannotBeFetchedKeepsTheCatalogEntryAndIsFetchedOnReopening() {
        (ModDetailFragment::class.java.getDeclaredField("textCache").apply { isAccessible = true }
            .get(null) as LruCache<*, *>).evictAll()
        // Each task runs inline on the calling thread rather than on a background executor.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Nothing listens on loopback port 1, so the proxied fetch fails.
        System.setProperty("http.proxyPort", "1")
        val activity = launch()
        openEntry(activity, 1)
        // After the failure, the screen keeps the catalog title as its short text.
        assertEquals("Castle Builder", text(activity, R.id.modTextView))
        activity.onBackPressed()
        idle()
        // Resets the proxy port, so the reopened entry can be fetched.
        PageServer.start()
        openEntry(activity, 1)
        // The failed attempt left nothing in the cache, so this open fetches and shows the page.
        assertPageShown(activity, AppX.catalog.pageUrls()[1])
    }
}
