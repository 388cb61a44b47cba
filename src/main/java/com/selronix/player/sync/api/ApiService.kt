/*
 * Declares the two POST endpoints the player calls and their JSON bodies; Retrofit implements the
 * interface, Gson serializes each data class, and Response<Unit> keeps only the status.
 */
package com.selronix.player.sync.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** The cloud server's endpoints that the player calls. */
interface ApiService {
    @POST("app-logs")
    suspend fun appLogs(@Body request: AppLogsRequest): Response<Unit>

    @POST("report-error")
    suspend fun reportError(@Body request: ReportErrorRequest): Response<Unit>
}

data class LogEntry(val logType: String, val message: String, val timestamp: Long)

data class AppLogsRequest(val token: String, val deviceId: String?, val entries: List<LogEntry>)

/**
 * Gson's default settings leave null fields out of the JSON.
 */
data class ReportErrorRequest(
    val mediaId: String?,
    val layoutId: String?,
    val url: String?,
    val errorType: String,
    val errorMessage: String,
    val extra: Map<String, Any>?,
)
