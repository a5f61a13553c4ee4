/*
 * Process-wide mutable slots: empty text and null logo until assigned, then kept until
 * overwritten.
 */
package app.mod.ui

import android.graphics.Bitmap

/**
 * Hands the page task's full text and logo from its background work to onPostExecute.
 */
object DataHolder {
    var fullText: String = ""
    var logo: Bitmap? = null
}
