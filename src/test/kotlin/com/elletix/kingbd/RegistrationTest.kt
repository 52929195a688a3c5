/*
 * Robolectric tests of sending the FCM token to a players endpoint served by a local Python
 * process, started once for the class. register sets the URL through a system property, calls
 * sendRegistrationToServer and waits a bounded time for its callback; a null result means no
 * callback came. Lines the server prints are queued so a test can check what it received.
 */
package com.elletix.kingbd

import android.content.Context
import android.os.Build
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    companion object {
        private lateinit var stub: Process
        private lateinit var players: String
        private val printed = LinkedBlockingQueue<String>()

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            stub = ProcessBuilder("python3", "stubs/players_api.py", "0").start()
            val out = stub.inputStream.bufferedReader()
            // The first line the script prints ends with its port, which builds the players URL.
            players = "http://127.0.0.1:${out.readLine().substringAfterLast(' ')}/api/v1/players"
            // A daemon thread queues every later line, so reading never blocks a test and the
            // thread ends with the JVM.
            Thread { out.forEachLine(printed::add) }.apply { isDaemon = true }.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = stub.destroy()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun register(token: String, externalId: String, url: String = players, seconds: Long = 5): Triple<Boolean, Int, String>? {
        System.setProperty("notificon.api.url", url)
        val result = LinkedBlockingQueue<Triple<Boolean, Int, String>>()
        MyFirebaseService.sendRegistrationToServer(app, token, externalId) { ok, code, body -> result.add(Triple(ok, code, body)) }
        return result.poll(seconds, SECONDS)
    }

    @Test
    fun newTokenRegistersGuestIdFromModel() {
        System.setProperty("notificon.api.url", players)
        Robolectric.setupService(MyFirebaseService::class.java).onNewToken("token-1")

        // With no saved user_id, the id is guest_ plus the device model with spaces as
        // underscores, lower-cased; a guest id is not saved.
        val guest = "guest_" + Build.MODEL.replace(" ", "_").lowercase()
        assertEquals("registered $guest token token-1", printed.poll(5, SECONDS))
        assertFalse(prefs.contains("user_id"))
    }

    @Test
    fun savedUserIdReplacesGuestId() {
        prefs.edit().putString("user_id", "user-7").commit()
        val (ok, code, body) = register("token-2", "guest_tablet")!!

        assertTrue(ok)
        assertEquals(200, code)
        // A saved user_id is sent as external_id in place of the guest id passed in.
        assertEquals("user-7", JSONObject(body).getString("external_id"))
    }

    @Test
    fun onlyRealIdsAreSavedAndEachIdAndTokenIsSentOnce() {
        assertTrue(register("token-3", "guest_phone")!!.first)
        assertFalse(prefs.contains("user_id"))

        assertTrue(register("token-3", "user-8")!!.first)
        assertEquals("user-8", prefs.getString("user_id", ""))
        // A repeat of the same id and token is not sent, so no callback arrives within the 1 s
        // wait; a new token is sent again.
        assertNull(register("token-3", "user-8", seconds = 1))
        assertTrue(register("token-5", "user-8")!!.first)
    }

    @Test
    fun failuresReachOnResult() {
        val (ok, code, body) = register("token-4", "user-9", players.replace("/players", "/other"))!!
        assertFalse(ok)
        assertEquals(404, code)
        assertTrue(body.contains("not found"))

        val closedPort = ServerSocket(0).use { it.localPort }
        // A closed port fails the connection, which is reported as code -1.
        assertEquals(-1, register("token-4", "user-9", "http://127.0.0.1:$closedPort/api/v1/players")!!.second)

        // A blank token is rejected with its own message; the zero wait means the callback must
        // already have run when register polls.
        assertEquals(Triple(false, -1, "FCM Token or App ID is empty"), register(" ", "user-9", seconds = 0))
        assertFalse(prefs.contains("user_id"))
    }
}
