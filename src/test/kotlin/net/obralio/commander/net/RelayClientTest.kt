package net.obralio.commander.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import net.obralio.commander.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class RelayClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var settings: Settings
    private lateinit var client: RelayClient

    @Before fun setUp() {
        settings = Settings(ctx)
        client = RelayClient(settings)
    }

    @Test fun pairListCallAndClose() = runBlocking {
        lateinit var code: String
        val relay = RelayStandIn.start {
            computer("pc-1", "alpha", mine = true)
            computer("pc-2", "beta")
            code = issuePairCode()
        }
        val paired = client.redeemPairCode(code, "Test phone")
        assertTrue(paired.bearerToken in relay.fleet.tokens)
        assertEquals("https://portal.example/api/fleet/commander", paired.fleetUrl)
        try {
            client.redeemPairCode(code, "again")
            fail("a code is good once")
        } catch (e: IOException) {
            assertEquals("Unknown or expired pairing code", e.message)
        }

        settings.setBearer(paired.bearerToken)
        // The bearer changes after the client has already been used, so invalidate is called
        // before the next request.
        client.invalidate()
        val devices = client.devices()
        assertEquals(listOf("alpha", "beta"), devices.map { it.hostname })
        assertTrue(devices[0].mine)

        val sid = client.openSession("pc-1")
        // call takes the session id, an op and the current sequence number, and returns the reply
        // with the next number: 0 gives 1, then 1 gives 2.
        val (reply, next) = client.call(sid, Ops.powerReboot(30), 0)
        assertTrue(reply.ok)
        assertEquals(1, next)
        assertEquals("reboot" to 30, relay.fleet.computers.getValue("pc-1").pendingPower)
        val (cancel, after) = client.call(sid, Ops.powerCancel(), next)
        assertTrue(cancel.ok)
        assertEquals(2, after)
        // A cancel with nothing pending comes back as a reply with ok false and an error text, not
        // as an exception.
        val (refused, _) = client.call(sid, Ops.powerCancel(), after)
        assertFalse(refused.ok)
        assertEquals("nothing pending", refused.error)
        client.closeSession(sid)
        // Closing removes the session from the live set and records its id in closedSessions.
        assertTrue(relay.fleet.sessions.isEmpty())
        assertEquals(listOf(sid), relay.fleet.closedSessions)
    }

    @Test fun notificationsAreListedAndAcked() = runBlocking {
        val relay = RelayStandIn.start { computer("pc-1") }
        settings.setBearer(relay.fleet.issueToken())
        val n = relay.fleet.notify("alert", "Disk almost full", sourceDeviceId = "pc-1")
        // The notification was made without a body, so the client gives null for it.
        assertEquals(listOf(n.id to null), client.notifications().map { it.id to it.body })
        client.ackNotifications(listOf(n.id))
        assertTrue(n.acked)
        assertTrue(client.notifications().isEmpty())
    }

    @Test fun malformedOrRefusedRepliesThrowIOException() = runBlocking {
        // Setting device_id to JSON null on the only computer makes the device list malformed.
        val relay = RelayStandIn.start { computer("pc-1").extra["device_id"] = JsonNull }
        try {
            client.devices()
            fail("no bearer")
        } catch (e: IOException) {
            // Before any bearer is set, the client refuses without reaching the relay's answer.
            assertEquals("not signed in", e.message)
        }
        settings.setBearer(relay.fleet.issueToken())
        client.invalidate()
        try {
            client.devices()
            fail("a device without an id")
        } catch (e: IOException) {
            // The message names the missing field, so a malformed reply can be told apart from a
            // refused one.
            assertEquals("malformed server response: missing or non-scalar \"device_id\"", e.message)
        }
    }
}
