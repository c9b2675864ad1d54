/*
 * Publishes the running Application through a static field so other code can reach the app
 * context. It starts ButtonService as soon as the process is created.
 */
package com.welviro.buttons.buttons

import android.app.Application
import android.content.Context
import android.content.Intent

class App : Application() {
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        context.startService(Intent(context, ButtonService::class.java))
    }

    companion object {
        private var instance: App? = null
        val app: App?
            get() = instance

        /**
         * Throws if read before the Application object is constructed, because app is still null
         * then.
         */
        val context: Context
            get() = app!!.applicationContext
    }
}
