/*
 * Exposes the running Application as a static instance that is set in onCreate, and reading it
 * earlier throws.
 */
package ru.brinelio.docproof

import android.app.Application

class VNApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: VNApplication
            private set
    }
}
