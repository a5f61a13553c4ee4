/*
 * Loads five parallel resource arrays in initialize and exposes them through getters. Until
 * initialize runs, every getter returns an empty array, so it must be called once before any
 * screen reads the catalog.
 */
package org.minecraftmods.modaddo

import android.content.res.Resources

/**
 * The add-on catalog, read from the arrays in res/values/catalog.xml. Entry i is element i of
 * every array.
 */
class Catalog(private val resources: Resources) {
    private var imageResIds = IntArray(0)
    private var titleResIds = IntArray(0)
    private var lockedFlags = BooleanArray(0)
    private var pageUrls = arrayOf<String>()
    private var downloadUrls = arrayOf<String>()

    fun initialize() {
        imageResIds = resourceIds(R.array.catalog_images)
        titleResIds = resourceIds(R.array.catalog_titles)
        // Any nonzero integer marks the entry as locked, and 0 marks it unlocked.
        lockedFlags = resources.getIntArray(R.array.catalog_locked).map { it != 0 }.toBooleanArray()
        pageUrls = resources.getStringArray(R.array.catalog_pages)
        downloadUrls = resources.getStringArray(R.array.catalog_downloads)
    }

    /**
     * The getters return the internal arrays themselves, so a caller that writes into one changes
     * the catalog for everyone.
     */
    fun imageResIds() = imageResIds
    fun titleResIds() = titleResIds
    fun lockedFlags() = lockedFlags
    fun pageUrls() = pageUrls
    fun downloadUrls() = downloadUrls

    private fun resourceIds(arrayId: Int): IntArray {
        val array = resources.obtainTypedArray(arrayId)
        // An item that is not a resource reference yields the default 0.
        val ids = IntArray(array.length()) { array.getResourceId(it, 0) }
        // The ids are copied out before recycle, because a recycled TypedArray must not be read
        // again.
        array.recycle()
        return ids
    }
}
