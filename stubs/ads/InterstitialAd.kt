// Stand-in for an ad network's full-screen ad, which this project does not rebuild: it shows
// nothing and reports the ad as closed at once.
package ads

import android.app.Activity

object InterstitialAd {
    fun show(activity: Activity, onClosed: () -> Unit) = onClosed()
}
