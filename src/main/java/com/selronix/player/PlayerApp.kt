package com.selronix.player

import android.app.Application
import com.selronix.player.monitoring.LogCollector
import com.selronix.player.sync.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import x5.PrefsStore

/** The app: builds the log collector and starts its periodic sync. */
class PlayerApp : Application() {
    lateinit var logCollector: LogCollector

    /** Built on first use, after the server address is set. */
    val errorReporter by lazy { ErrorReporter(this) }

    override fun onCreate() {
        super.onCreate()
        logCollector = LogCollector(PrefsStore(this))
        logCollector.startPeriodicSync(CoroutineScope(Dispatchers.IO))
    }
}
