/*
 * Tests the detail screen's Download and Other mods buttons on entry 1. Each test starts by
 * opening that entry through the page server. Permission prompts are answered by sending a result
 * for the prompt's own intent. Downloads are read back from the shadow DownloadManager, and the
 * storage shadow places them under Robolectric's external storage.
 */
package org.minecraftmods.modaddo

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacyStorageRequest::class])
class DetailButtonsTest {
    private lateinit var activity: ModActivity

    /**
     * This runs before every test, so each test starts with a new activity showing entry 1's
     * detail.
     */
    @Before
    fun openEntry() {
        PageServer.start()
        activity = launch()
        openEntry(activity, 1)
    }

    private fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    private fun answerPermission(result: Int) {
        // The permission prompt appears as an activity started for a result; replying to its
        // intent routes the answer back to the screen.
        val ask = shadowOf(activity).nextStartedActivityForResult
        // These are the extras the framework reads to build the permission-result callback: the
        // permission names and one grant result for each.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(WRITE_EXTERNAL_STORAGE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        idle()
    }

    private fun downloads() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun downloadAsksForPermissionThenEnqueuesTheEntryFile() {
        click(R.id.buttonDownload)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        // The reply alone does not change the shadow's permission state; granting here lets the
        // second click skip the prompt.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        click(R.id.buttonDownload)
        // No new prompt was started, so the second click went straight to the download.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // One request comes from the granted reply and one from the second click, giving ids 0 and
        // 1.
        assertEquals(2, downloads().requestCount)
        for (id in 0L..1L) {
            val request = shadowOf(downloads().getRequest(id))
            assertEquals("http://files.example/mods/castle-builder.mcaddon", request.uri.toString())
            // The expected destination is games/com.mojang under external storage, using the URL's
            // last path segment as the file name.
            val games = "${Environment.getExternalStorageDirectory()}/games/com.mojang"
            assertEquals("$games/castle-builder.mcaddon", request.destination.path)
        }
        // A completion broadcast without a download id is enough to raise the toast.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        assertEquals(activity.getString(R.string.message_download), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadCompletionToastsOnceAndNotAfterLeavingTheEntry() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        click(R.id.buttonDownload)
        click(R.id.buttonDownload)
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        // Two downloads are enqueued, but one broadcast gives exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount())
        activity.onBackPressed()
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        // After Back, the detail's receiver no longer reacts, so the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun deniedPermissionShowsErrorAndDownloadsNothing() {
        click(R.id.buttonDownload)
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.error_permission), ShadowToast.getTextOfLatestToast())
        // A denial enqueues nothing and shows only the error toast.
        assertEquals(0, downloads().requestCount)
    }

    @Test
    fun otherModsOpensItsUrlOrShowsErrorWithoutAnApp() {
        // checkActivities makes startActivity fail when no activity resolves the intent, which the
        // app reports with the error toast.
        shadowOf(activity.application).checkActivities(true)
        click(R.id.buttonOtherMods)
        assertEquals(activity.getString(R.string.error_url_opening), ShadowToast.getTextOfLatestToast())

        val view = Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/cross"))
        // The resolver matches only this exact intent, so the URL must equal the one the button
        // builds.
        shadowOf(activity.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        click(R.id.buttonOtherMods)
        val started = shadowOf(activity).nextStartedActivity
        // Only the action and data are compared, so any flags or extras the app adds do not
        // matter.
        assertEquals(listOf(view.action, view.data), listOf(started.action, started.data))
    }
}
