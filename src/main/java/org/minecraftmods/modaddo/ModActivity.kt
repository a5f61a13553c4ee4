/*
 * Hosts both screens in android.R.id.content. The list is added on first creation, and showAd
 * swaps in the detail fragment once the ad reports that it has closed. The companion keeps the
 * last tapped index process-wide, not per activity instance.
 */
package org.minecraftmods.modaddo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import ads.InterstitialAd
import app.mod.ui.ModDetailFragment
import app.mod.ui.ModListFragment

/**
 * The launcher activity: shows the catalog list, and an entry's detail screen after an ad.
 */
class ModActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means recreation, where the fragment manager restores the previous
        // fragments itself; adding the list again would stack a second one over it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ModListFragment())
                .commit()
        }
    }

    companion object {
        /** The catalog index of the entry tapped last. */
        var currentIndex = 0
            private set

        /**
         * This is the only way to write the index from outside, since the property's setter is
         * private.
         */
        fun setCurrentIndex(index: Int) {
            currentIndex = index
        }

        /**
         * Shows an ad, then the detail screen of entry modIndex in place of the list; Back
         * returns to the list.
         */
        fun showAd(activity: FragmentActivity, modIndex: Int) {
            // The transaction runs inside the close callback, so the detail screen appears only
            // after the ad. The InterstitialAd used here calls the callback at once.
            InterstitialAd.show(activity) {
                activity.supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, ModDetailFragment.newInstance(modIndex))
                    .addToBackStack(null)
                    .commit()
            }
        }
    }
}
