/*
 * Runs the mail screen against a mail server that the tests reach both through the app and
 * directly, with Mailbox for listing, loading and sending and a raw IMAPS store for flags. deliver
 * sends messages from bob and waits until the server has filed them, before the screen is shown.
 * show stores ann's credentials unless told not to, and it wraps MailScreen so the screen's file
 * picker returns the Uris in picked. Every UI wait polls for up to 15 s because mail calls finish
 * asynchronously. Server-side results are checked in the mailbox itself, not trusted from the UI.
 */
package net.obralio.commander.ui.screens

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import java.util.Properties
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Session
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.obralio.commander.CommanderApp
import net.obralio.commander.eventually
import net.obralio.commander.mail.MailServer
import net.obralio.commander.mail.Mailbox
import net.obralio.commander.showScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailScreenTest {
    // Effects resume on the test's main loop, not inline on the IO thread their mail calls return on.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    /**
     * Shared across the tests in this class; show writes ann's credentials into it, and the
     * sign-in, sign-out and draft tests read it back.
     */
    private val settings = CommanderApp.instance.settings
    /**
     * me and bob are address strings. The sign-in test types only the part of me before '@', and
     * Mailbox takes each address with its password.
     */
    private val me = MailServer.account("ann", "pw-ann")
    private val bob = MailServer.account("bob", "pw-bob")
    /**
     * Uris the picker returns on every launch; a test adds to this list before showing the screen.
     */
    private val picked = mutableListOf<Uri>()

    /** The file picker: answers each launch with [picked]. */
    private val files = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // toList passes a new list to the registry, so later changes to picked do not
                // alter a result that was already dispatched.
                dispatchResult(requestCode, picked.toList())
            }
        }
    }

    private fun show(signedIn: Boolean = true) {
        // The credentials are stored before the screen composes, so it opens straight to the
        // inbox. With signedIn = false it opens the sign-in form.
        if (signedIn) runBlocking { settings.setEmailCredentials(me, "pw-ann") }
        compose.showScreen { nav -> CompositionLocalProvider(LocalActivityResultRegistryOwner provides files) { MailScreen(nav) } }
    }

    /**
     * With substring = true, text only has to appear inside a node's text, which suits message
     * bodies and error messages.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Any exception from listMessages counts as false, so eventually keeps polling instead of
     * failing on the first error.
     */
    private fun Mailbox.has(folder: String, n: Int) = runCatching { listMessages(folder).size == n }.getOrDefault(false)

    /** Bob sends each subject to me; returns once the server has put them all in my INBOX. */
    private fun deliver(vararg subjects: String) {
        subjects.forEach { Mailbox(bob, "pw-bob").send(me, it, "hello about $it") }
        // Waits for an exact count, which assumes ann's INBOX started empty.
        eventually(15_000) { Mailbox(me, "pw-ann").has("INBOX", subjects.size) }
    }

    private fun flagged(folder: String): List<String> {
        // A raw JavaMail IMAPS store on port 993 reads the FLAGGED flag directly from the server
        // as ann.
        val store = Session.getInstance(Properties()).getStore("imaps").apply { connect("mail.example", 993, me, "pw-ann") }
        // The folder is opened READ_ONLY, so reading the flags cannot change any message; use
        // closes the store afterwards.
        return store.use { it.getFolder(folder).run { open(Folder.READ_ONLY); messages.filter { m -> m.isSet(Flags.Flag.FLAGGED) }.map { m -> m.subject } } }
    }

    @Test fun signInWithABareNameListsTheInboxAndFoldersThenSignsOut() {
        deliver("Lunch", "Report")
        show(signedIn = false)
        waitFor("Email address")
        // Only the bare name is typed. The later check that emailAddress equals me shows the
        // screen completes it to the full address.
        compose.onNodeWithText("Email address").performTextInput(me.substringBefore('@'))
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Login failed", substring = true)
        // A failed login must not store an address.
        assertNull(runBlocking { settings.emailAddress.first() })

        // The address field keeps its text, so only the password is typed again.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("pw-ann")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Report")
        compose.onNodeWithText("Lunch").assertExists()
        assertEquals(me, runBlocking { settings.emailAddress.first() })

        compose.onNodeWithContentDescription("Folders").performClick()
        // Two unread out of two total, because neither delivered message has been opened yet.
        waitFor("2 unread · 2 total")
        compose.onNodeWithContentDescription("Sign out").performClick()
        waitFor("Sign in to mail")
        // Signing out must clear the stored password.
        assertNull(runBlocking { settings.emailPassword.first() })
    }

    @Test fun replyWithAnAttachmentReachesTheSenderAndSent() {
        deliver("Plans")
        val file = File.createTempFile("notes", ".txt").apply { writeText("attached notes") }
        // Added before show, so the first Attach launch returns this file.
        picked += Uri.fromFile(file)
        show()
        waitFor("Plans")
        compose.onNodeWithText("Plans").performClick()
        waitFor("hello about Plans", substring = true)
        // Opening the message in the screen must mark it read on the server.
        assertTrue(Mailbox(me, "pw-ann").listMessages("INBOX").single().unread.not())

        compose.onNodeWithContentDescription("Reply").performClick()
        waitFor("Re: Plans")
        compose.onNodeWithContentDescription("Attach").performClick()
        // The attachment is listed by name and size in KB. "attached notes" is 14 bytes, so the
        // size shows as 0 KB.
        waitFor("${file.name} (0 KB)")
        compose.onNodeWithContentDescription("Send").performClick()
        // Sending returns to the list, where Plans is shown again.
        waitFor("Plans")

        // Bob's copy of the original in his Sent folder supplies the Message-ID that the reply
        // must reference.
        val original = Mailbox(bob, "pw-bob").loadMessage("Sent", Mailbox(bob, "pw-bob").listMessages("Sent").single().uid)!!
        eventually(15_000) { Mailbox(bob, "pw-bob").has("INBOX", 1) }
        val got = Mailbox(bob, "pw-bob").run { loadMessage("INBOX", listMessages("INBOX").single().uid)!! }
        assertEquals("Re: Plans", got.subject)
        assertEquals(listOf(file.name), got.attachments.map { it.name })
        // The reply body quotes the original message in lines that start with "> ".
        assertTrue(got.bodyText!!.contains("> hello about Plans"))
        assertEquals(original.messageId, got.references)
        // ann's own Sent copy must also carry the attachment.
        val sent = Mailbox(me, "pw-ann").run { loadMessage("Sent", listMessages("Sent").single().uid)!! }
        assertEquals(listOf(file.name), sent.attachments.map { it.name })
    }

    @Test fun searchStarArchiveAndDelete() {
        deliver("Invoice 7", "Party", "Newsletter")
        show()
        waitFor("Newsletter")
        compose.onNodeWithContentDescription("Search").performClick()
        // The search field is also labelled Search. Typing Invoice filters the list until Party is
        // gone.
        compose.onNodeWithText("Search").performTextInput("Invoice")
        gone("Party")
        compose.onNodeWithText("Invoice 7").assertExists()
        // Back closes the search and brings back the full list.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Party")

        compose.onNodeWithText("Party").performClick()
        waitFor("hello about Party", substring = true)
        compose.onNodeWithContentDescription("Star").performClick()
        // The Star icon becomes Unstar. The test waits for that before reading flags, so it does
        // not check before the server has the flag.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Unstar")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Party"), flagged("INBOX"))
        compose.onNodeWithContentDescription("More").performClick()
        // Archive sits in the More menu and moves the open message to the Archive folder.
        compose.onNodeWithText("Archive").performClick()
        gone("Party")
        assertTrue(Mailbox(me, "pw-ann").has("Archive", 1))

        compose.onNodeWithText("Newsletter").performClick()
        waitFor("hello about Newsletter", substring = true)
        compose.onNodeWithContentDescription("Delete").performClick()
        gone("Newsletter")
        // Only Invoice 7 is left in INBOX, so Delete removed Newsletter from the server.
        assertEquals(listOf("Invoice 7"), Mailbox(me, "pw-ann").listMessages("INBOX").map { it.subject })
    }

    @Test fun selectSeveralToMarkReadThenStar() {
        deliver("Alpha", "Beta", "Gamma")
        show()
        waitFor("Gamma")
        // A long click starts selection, and later plain clicks add messages to it.
        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        compose.onNodeWithText("Beta").performClick()
        waitFor("2 selected")
        compose.onNodeWithContentDescription("Mark read").performClick()
        gone("2 selected")
        // Polled until Gamma is the only unread message, because the server state can lag behind
        // the UI.
        compose.waitUntil(15_000) { Mailbox(me, "pw-ann").listMessages("INBOX").filter { it.unread }.map { it.subject } == listOf("Gamma") }
        // The earlier selection ended after Mark read, so this long click starts a new selection
        // of Gamma alone.
        compose.onNodeWithText("Gamma").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Star").performClick()
        gone("1 selected")
        assertEquals(listOf("Gamma"), flagged("INBOX"))
    }

    @Test fun aNewMessageKeepsItsDraftUntilSent() {
        show()
        waitFor("No messages in INBOX.")
        compose.onNodeWithContentDescription("Compose").performClick()
        compose.onNodeWithText("To").performTextInput(bob)
        compose.onNodeWithText("Subject").performTextInput("Minutes")
        compose.onNodeWithContentDescription("Cancel").performClick()
        // Cancel keeps the unsent draft as JSON in settings.
        compose.waitUntil(15_000) { runBlocking { settings.emailDraftJson.first() }?.contains("Minutes") == true }
        compose.onNodeWithContentDescription("Compose").performClick()
        // Opening Compose again reloads the saved draft, subject included.
        waitFor("Minutes")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor("No messages in INBOX.")
        // Sending clears the stored draft.
        assertNull(runBlocking { settings.emailDraftJson.first() })
        eventually(15_000) { Mailbox(bob, "pw-bob").listMessages("INBOX").map { it.subject } == listOf("Minutes") }
    }
}
