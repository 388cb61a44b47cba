package com.selronix.player.monitoring

import android.util.Log
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.AppLogsRequest
import com.selronix.player.sync.api.LogEntry
import x5.PrefsStore
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Collects app logs in a bounded buffer and flushes them to the cloud periodically.
 */
class LogCollector(
    private val prefs: PrefsStore,
) {
    private val buffer = ConcurrentLinkedDeque<LogEntry>()
    private var syncJob: Job? = null

    companion object {
        private const val TAG = "LogCollector"
        private const val MAX_BUFFER_SIZE = 100
        /**
         * 30 * 60 * 1000 = 1,800,000 ms.
         */
        private const val SYNC_INTERVAL_MS = 30 * 60 * 1000L // 30 minutes
    }

    /** Add a log entry to the buffer */
    fun addLog(logType: String, message: String) {
        // Messages are cut to their first 2000 characters.
        val entry = LogEntry(
            logType = logType,
            message = message.take(2000),
            timestamp = System.currentTimeMillis(),
        )
        // Oldest entries are dropped first, so at most 100 remain after each add.
        buffer.addLast(entry)
        // Trim buffer if too large
        while (buffer.size > MAX_BUFFER_SIZE) {
            buffer.pollFirst()
        }
    }

    /** Flush buffered logs to the cloud */
    suspend fun flush() {
        if (buffer.isEmpty()) return

        val entries = mutableListOf<LogEntry>()
        // At most MAX_BUFFER_SIZE entries go out per call; the rest wait for the next flush.
        while (entries.size < MAX_BUFFER_SIZE) {
            val entry = buffer.pollFirst() ?: break
            entries.add(entry)
        }
        // Another caller may have drained the deque since the isEmpty check.
        if (entries.isEmpty()) return

        try {
            val token = prefs.g() ?: run {
                // Keep the entries for a later flush, once a token is saved
                for (entry in entries.asReversed()) buffer.addFirst(entry)
                return
            }
            val deviceId = prefs.e()
            val response = ApiClient.api.appLogs(
                AppLogsRequest(token, deviceId, entries)
            )
            if (response.isSuccessful) {
                Log.d(TAG, "Sent ${entries.size} log entries")
            } else {
                // Put entries back if send failed
                for (entry in entries.asReversed()) buffer.addFirst(entry)
                Log.w(TAG, "Failed to send logs: HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Put entries back if send failed
            for (entry in entries.asReversed()) buffer.addFirst(entry)
            Log.w(TAG, "Error sending logs: ${e.message}")
        }
    }

    /** Start periodic log sync every 30 minutes */
    fun startPeriodicSync(scope: CoroutineScope) {
        // Only one sync loop runs per collector; calling again while it is active does nothing.
        if (syncJob?.isActive == true) return
        syncJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The wait comes first, so the first send happens 30 minutes after start, not at
                // once.
                delay(SYNC_INTERVAL_MS)
                flush()
            }
        }
        Log.i(TAG, "Periodic log sync started (every 30min)")
    }

    fun stop() {
        syncJob?.cancel()
        syncJob = null
    }
}
