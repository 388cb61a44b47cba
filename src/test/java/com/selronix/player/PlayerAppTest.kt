/*
 * Drives the app's real log collector and error reporter against a local MockWebServer, then reads
 * each request body back with Gson into the same request classes the app sends. Login data is
 * written straight into the preferences file PrefsStore reads. Each test enqueues one answer per
 * send it expects, then checks what arrived.
 */
package com.selronix.player

import android.content.Context
import com.google.gson.Gson
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.AppLogsRequest
import com.selronix.player.sync.api.ReportErrorRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit.SECONDS

/** The app's jobs, through the PlayerApp that Robolectric creates from the manifest. */
@RunWith(RobolectricTestRunner::class)
class PlayerAppTest {
    /**
     * The server is shared across tests, so its request log carries over between them; tests
     * compare request counts before and after a step rather than checking absolute counts.
     */
    companion object {
        private val server = MockWebServer().apply {
            start()
            ApiClient.baseUrl = url("/").toString()
        }
    }

    /**
     * Robolectric builds the PlayerApp for each test, so its onCreate has already created the
     * collector and started a sync loop.
     */
    private val app = RuntimeEnvironment.getApplication() as PlayerApp
    private val collector get() = app.logCollector

    /** Closes its connection, so OkHttp never retries a dropped send on a pooled one. */
    private fun answer() = MockResponse().setHeader("Connection", "close")

    /**
     * commit() writes synchronously, so the token is in place before the next flush; the file and
     * key names match those PrefsStore reads.
     */
    private fun saveLogin() = app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
        .putString("auth_token", "tok-1").putString("device_id", "dev-1").commit()

    /**
     * Waits up to five seconds for the next recorded request; the !! fails the test if none
     * arrived.
     */
    private fun <T> take(type: Class<T>): T =
        Gson().fromJson(server.takeRequest(5, SECONDS)!!.body.readUtf8(), type)

    private fun sentMessages() = take(AppLogsRequest::class.java).entries.map { it.message }

    @Test
    fun flushSendsBufferedLogsOnce() = runBlocking {
        saveLogin()
        server.enqueue(answer())
        collector.addLog("info", "started")
        // The assertion below expects this message to arrive cut to its first 2000 characters.
        collector.addLog("error", "x".repeat(2500))
        collector.flush()
        val sent = take(AppLogsRequest::class.java)
        assertEquals(listOf("tok-1", "dev-1"), listOf(sent.token, sent.deviceId))
        assertEquals(listOf("started", "x".repeat(2000)), sent.entries.map { it.message })
        // A second flush, with the buffer already sent, must make no request.
        val count = server.requestCount
        collector.flush()
        assertEquals(count, server.requestCount)
    }

    @Test
    fun bufferKeepsNewestHundredAndNeedsToken() = runBlocking {
        // With no saved token, the flush must send nothing and the entry stays buffered. With 105
        // more added, 106 entries are held, the newest 100 are m5..m104, and this entry is
        // dropped.
        collector.addLog("info", "no token")
        val count = server.requestCount
        collector.flush()
        assertEquals(count, server.requestCount)
        saveLogin()
        server.enqueue(answer())
        repeat(105) { collector.addLog("info", "m$it") }
        collector.flush()
        assertEquals((5 until 105).map { "m$it" }, sentMessages())
    }

    @Test
    fun failedSendPutsEntriesBackInOrder() = runBlocking {
        saveLogin()
        // One HTTP 500 and one connection dropped before any response, each followed by a
        // successful answer.
        for (failure in listOf(answer().setResponseCode(500), answer().setSocketPolicy(DISCONNECT_AT_START))) {
            server.enqueue(failure)
            server.enqueue(answer())
            listOf("a", "b", "c").forEach { collector.addLog("info", it) }
            collector.flush()
            // The second flush must resend the entries the failed send put back, in their original
            // order.
            collector.flush()
            // Discards the failed request, so the next take reads the resend.
            server.takeRequest(5, SECONDS)
            assertEquals(listOf("a", "b", "c"), sentMessages())
        }
    }

    @Test
    fun reportErrorReachesServer() {
        server.enqueue(answer())
        val extra = mapOf("position" to "12s")
        // The named arguments leave layoutId and url null, matching the expected request.
        app.errorReporter.reportError("playback", "decode failed", mediaId = "m-7", extra = extra)
        assertEquals(
            ReportErrorRequest("m-7", null, null, "playback", "decode failed", extra),
            take(ReportErrorRequest::class.java),
        )
    }

    @Test
    fun periodicSyncRunsOneLoop() {
        // A bare parent Job lets the test count the coroutines the collector launches under it.
        val job = Job()
        collector.startPeriodicSync(CoroutineScope(job))
        // The loop started in onCreate is still running, so this second start must launch nothing.
        assertEquals(0, job.children.count())
        collector.stop()
        // After stop, a new start must launch exactly one loop.
        collector.startPeriodicSync(CoroutineScope(job))
        assertEquals(1, job.children.count())
        collector.stop()
    }
}
