/*
 * Sends error reports to the server without blocking the caller. Each reportError call starts its
 * own coroutine on an IO-dispatched scope owned by this instance. A failed report is logged and
 * then dropped, never retried or rethrown.
 */
package com.selronix.player.sync

import android.content.Context
import android.util.Log
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.ReportErrorRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ErrorReporter(private val context: Context) {
    private val api = ApiClient.api
    /**
     * This scope has no parent, and nothing here cancels it, so reports in flight outlive whoever
     * called reportError.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun reportError(
        errorType: String,
        errorMessage: String,
        mediaId: String? = null,
        layoutId: String? = null,
        url: String? = null,
        extra: Map<String, Any>? = null
    ) {
        // Returns at once, so callers on the main thread never wait on the network.
        scope.launch {
            try {
                Log.e("ErrorReporter", "Reporting error: $errorType - $errorMessage")
                
                val response = api.reportError(
                    ReportErrorRequest(
                        mediaId = mediaId,
                        layoutId = layoutId,
                        url = url,
                        errorType = errorType,
                        errorMessage = errorMessage,
                        extra = extra
                    )
                )
                
                // A non-2xx reply only logs its HTTP code, and the report is lost.
                if (!response.isSuccessful) {
                    Log.w("ErrorReporter", "Failed to send error report: ${response.code()}")
                }
            } catch (e: Exception) {
                // Catching here keeps a network or parsing exception from escaping the coroutine,
                // where it would go to the thread's uncaught-exception handler.
                Log.e("ErrorReporter", "Exception sending error report", e)
            }
        }
    }
}
