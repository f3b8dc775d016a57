/*
 * Installs an RxJava error handler at startup that drops errors no subscriber can still receive.
 */
package org.schabi.jedentageinset

import android.app.Application
import io.reactivex.rxjava3.plugins.RxJavaPlugins

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        RxJavaPlugins.setErrorHandler { ex: Throwable ->
            // ignore undeliverable exception
        }
    }
}
