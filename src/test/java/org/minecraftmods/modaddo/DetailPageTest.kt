package org.minecraftmods.modaddo

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailPageTest {
    @Before
    fun servePages() = PageServer.start()

    private fun assertPageShown(activity: ModActivity, page: String) {
        assertEquals("Short $page", text(activity, R.id.modTextView))
        assertEquals("Full $page", text(activity, R.id.modFullTextView))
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
        val requests = PageServer.requests.size
        openEntry(activity, 1)
        assertPageShown(activity, AppX.catalog.pageUrls()[1])
        assertEquals(requests, PageServer.requests.size)
    }

    @Test
    fun pageWithoutHomeTextShowsAnEmptyShortText() {
        val activity = launch()
        openEntry(activity, 0)
        assertEquals("", text(activity, R.id.modTextView))
    }
}
