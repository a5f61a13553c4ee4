/*
 * Publishes one Catalog per process through a companion property, filled before any activity is
 * created.
 */
package org.minecraftmods.modaddo

import android.app.Application

/**
 * The application class. It reads the catalog from the app's resources when the app starts, so
 * the screens can use it from their constructors.
 */
class AppX : Application() {
    override fun onCreate() {
        super.onCreate()
        catalog = Catalog(resources).apply { initialize() }
    }

    companion object {
        /**
         * Reading this before onCreate has assigned it throws, as lateinit requires.
         */
        lateinit var catalog: Catalog
    }
}
