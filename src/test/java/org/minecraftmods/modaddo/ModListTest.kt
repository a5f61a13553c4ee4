/*
 * Checks the list screen and the path from a tap to the detail screen. It covers each row's
 * content per catalog entry, and the ad followed by the detail for unlocked entries. It also
 * covers the confirmation dialog for locked entries, including when the activity is recreated.
 */
package org.minecraftmods.modaddo

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.mod.ui.ModDetailFragment
import app.mod.ui.ModListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ModListTest {
    @Before
    fun servePages() = PageServer.start()

    /**
     * The fragment that currently fills the content area, either the list or the detail.
     */
    private fun shown(activity: ModActivity) = activity.supportFragmentManager.findFragmentById(android.R.id.content)

    @Test
    fun listShowsEachEntryWithItsImageTitleAndLockMark() {
        val rows = rows(launch())
        // The expected order follows the catalog arrays, so these lists must change whenever
        // catalog.xml changes.
        assertEquals(listOf("Sky Islands", "Castle Builder", "Dragon Quest"),
            rows.map { it.findViewById<TextView>(R.id.modMainTextView).text.toString() })
        // createdFromResId tells which drawable resource each image was loaded from.
        assertEquals(listOf(R.drawable.mod_sky_islands, R.drawable.mod_castle_builder, R.drawable.mod_dragon_quest),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.modMainImageView).drawable).createdFromResId })
        // Only entry 2 is locked in the catalog, so only its lock mark is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            rows.map { it.findViewById<View>(R.id.lockRewardedImageView).visibility })
    }

    @Test
    fun unlockedEntryOpensAfterTheAdAndBackReturnsToTheList() {
        val activity = launch()
        openEntry(activity, 1)
        // The tap recorded the entry's catalog index in the companion.
        assertEquals(1, ModActivity.currentIndex)
        assertTrue(shown(activity) is ModDetailFragment)
        assertEquals("Short http://pages.example/mods/castle-builder/", text(activity, R.id.modTextView))
        activity.onBackPressed()
        idle()
        assertTrue(shown(activity) is ModListFragment)
    }

    @Test
    fun lockedEntryAsksFirstThenOpensOnOkayOrStaysOnNotNow() {
        val activity = launch()
        tapRow(activity, 2)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.message_rewarded),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The negative button dismisses the dialog and leaves the list in place, with no ad shown.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertTrue(shown(activity) is ModListFragment)

        // openEntry taps the same row again and answers with the positive button this time.
        openEntry(activity, 2)
        assertEquals(2, ModActivity.currentIndex)
        assertEquals("Short http://pages.example/mods/dragon-quest/", text(activity, R.id.modTextView))
    }

    @Test
    fun lockedEntryDialogOutlivesRecreationAndStillOpensItsEntry() {
        val app = start()
        tapRow(app.get(), 2)
        // recreate destroys and rebuilds the activity with its saved state. The positive button
        // clicked next belongs to whichever dialog is latest after that.
        app.recreate()
        idle()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        awaitPages()
        // After recreation, app.get() returns the new activity instance, not the one that was
        // tapped.
        assertEquals("Short http://pages.example/mods/dragon-quest/", text(app.get(), R.id.modTextView))
    }
}
