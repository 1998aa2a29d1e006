/*
 * Drives the chats tab through the UI as a signed-in owner, while Peer objects play other users on
 * their own sockets. The server's records confirm what the app sent. start makes the account,
 * gives it a handle unless asked not to, signs in and opens "Chats", and every test here begins
 * with it. Screens are reached either by tapping or by calling Vc.push or Vc.openProfile directly.
 * Each step waits through waitFor, shows or click before the next tap.
 */
package com.obrinex.app

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.obrinex.stub.Account
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The Obrinex tab: handle, profile, QR, people, contacts. */
class MessengerTest : AppTest() {
    /**
     * The handle is the lowercased name followed by the account id, so people made by different
     * tests stay distinct on the shared server: "Bob" with id 12 gives "bob12".
     */
    private fun person(name: String) = Stub.account(name).apply { handle = name.lowercase() + id }
    private lateinit var me: Account
    private fun start(handle: Boolean = true) {
        // With handle = false the account has no handle, and the app shows the handle setup screen
        // instead of the chats list.
        me = Stub.account("Mia Me").apply { if (handle) this.handle = "mia$id" }
        signIn(me)
        click("Chats")
    }
    /**
     * Waiting for the handle text makes sure the profile screen is showing before the caller taps
     * its buttons.
     */
    private fun openProfile(p: Account) { Vc.openProfile(p.id); shows(p.handle!!) }

    @Test fun setUpAHandle() {
        start(handle = false)
        shows("Choose the @handle people find you by.")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("mia_${me.id}")
        click("Continue")
        // Both conditions are needed: personalReady shows the handle was accepted, and an empty
        // nav stack shows the setup screen has closed.
        waitFor("handle saved") { Vc.me?.personalReady == true && Vc.nav.isEmpty() }
        assertEquals("mia_${me.id}", me.handle)
    }

    @Test fun editProfilePhotoAndReadReceipts() {
        start()
        Vc.push(VcNav.MyProfile)
        shows("Read receipts")
        // The second text field on the profile screen is the one that receives the bio.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Tea and chats")
        click("Save")
        waitFor("bio saved") { me.bio == "Tea and chats" && Vc.me?.personal?.bio == "Tea and chats" }
        text("Read receipts").assertExists()
        // The read receipts switch is the only toggleable node on the screen, so one click turns
        // it off.
        rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        waitFor("receipts off") { !me.readReceipts && Vc.me?.personal?.readReceipts == false }
        text("M").performClick()   // the avatar's initial
        click("Choose from gallery")
        // A 300×200 PNG is served through a content URI as the picker's result, and "Use photo"
        // then confirms it in the crop dialog.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        answerPicker(Intent().setData(pickable("me.png", png.toByteArray())))
        click("Use photo")
        waitFor("photo saved") { Vc.me?.personal?.photoUrl != null }
        // The account's stored photo URL must contain the key of a media file the server received.
        assertNotNull(server.media.keys.firstOrNull { it in (me.photoUrl ?: "") })
    }

    @Test fun showMyQrAndAddAContactByScanningTheirs() {
        start()
        Vc.push(VcNav.MyProfile)
        click("My QR code")
        waitFor("my code") { Vc.qrCode?.startsWith(VcQr.PREFIX) == true }
        text("My QR code").assertExists()
        val bob = person("Bob")
        val peer = Peer(bob)
        // Bob's own code comes from the server over his socket. The scanner is then handed that
        // code as a bitmap, so "Scan a code" reads Bob's code.
        peer.send("vc_qr_make")
        val code = peer.expect("vc_qr").getString("code")
        GmsBarcodeScanning.heldUp = VcQr.bitmap(code, 300)
        // heldUp is cleared in finally so that a failing scan does not leave the image held up for
        // later tests in this JVM.
        try { click("Scan a code"); shows("You and Bob are now contacts.") } finally { GmsBarcodeScanning.heldUp = null }
        // The server tells Bob, on his socket, who added him, and the profile id must be mine.
        assertEquals(me.id, peer.expect("vc_qr_added").getJSONObject("profile").getLong("id"))
        waitFor("Bob's profile") { Vc.viewed?.profile?.id == bob.id && Vc.viewed?.relation?.contact == "accepted" }
    }

    @Test fun searchPeopleAndOpenAProfile() {
        start()
        val bob = person("Bob")
        click("Contacts")
        click("Find people")
        rule.onNode(hasSetTextAction()).performTextInput("@" + bob.handle)
        click("@" + bob.handle)
        waitFor("profile") { Vc.viewed?.profile?.id == bob.id }
    }

    @Test fun contactRequestsAreSentAcceptedDeclinedAndRemoved() {
        start()
        val bob = person("Bob"); val cat = person("Cat"); val dan = person("Dan")
        val bobPhone = Peer(bob)
        openProfile(bob)
        click("Add contact")
        shows("Contact request sent.")
        // On Bob's socket, the request must arrive marked as requested_in.
        bobPhone.expect("vc_contact_updated") { it.optString("contact") == "requested_in" }
        Vc.back()
        Peer(cat).send("vc_contact_request", "profile_id" to me.id, "note" to "From the shop")
        Peer(dan).send("vc_contact_request", "profile_id" to me.id, "note" to "Hi")
        click("Contacts")
        shows("From the shop")
        // Only the first Accept is tapped, and the test expects it to be Cat's. That leaves Dan's
        // request as the only one for Decline, after which requestsIn must be empty.
        rule.onAllNodesWithText("Accept")[0].performClick()
        waitFor("Cat is a contact") { Vc.contacts.contacts.any { it.id == cat.id } }
        click("Decline")
        waitFor("Dan declined") { Vc.contacts.requestsIn.isEmpty() }
        openProfile(cat)
        click("Remove contact")
        waitFor("Cat removed") { Vc.contacts.contacts.none { it.id == cat.id } }
        // Removing Cat must leave the still unanswered outgoing request to Bob in place.
        assertFalse(Vc.contacts.requestsOut.isEmpty())   // Bob has not answered yet
    }

    @Test fun blockAndUnblock() {
        start()
        val bob = person("Bob")
        openProfile(bob)
        click("Block")
        shows("Blocked. They can't message you or see when you are online.")
        Vc.back()
        click("Contacts")
        click("Unblock")
        shows("Unblocked.")
        waitFor("list updated") { Vc.contacts.blocked.isEmpty() }
    }

    @Test fun saveANicknameAndPhoneForAContact() {
        start()
        val bob = person("Bob")
        Peer(bob).send("vc_contact_request", "profile_id" to me.id, "note" to "")
        // Each failed check asks for a fresh contacts list, so the incoming request turns up
        // without any UI action.
        waitFor("request") { Vc.contacts.requestsIn.isNotEmpty() || run { Vc.refreshContacts(); false } }
        // The request is accepted through Vc directly, so the profile already opens as a contact
        // with the detail fields shown.
        Vc.acceptContact(bob.id)
        openProfile(bob)
        waitFor("contact") { Vc.viewed?.relation?.contact == "accepted" }
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Bobby")
        fields[1].performTextInput("+31 6 1234")
        click("Save details")
        waitFor("saved") { Vc.savedFor(bob.id)?.nickname == "Bobby" }
        // Once the nickname is saved, shownName returns it for Bob's profile.
        assertEquals("Bobby", Vc.shownName(Vc.viewed!!.profile))
        assertEquals("+31 6 1234", Vc.savedFor(bob.id)?.phone)
    }

    @Test fun reportAPerson() {
        start()
        val bob = person("Bob")
        openProfile(bob)
        click("Report")
        click("○ Abuse")
        // The note field is the last text field on the report sheet, so its index is the field
        // count less one.
        rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("Rude messages")
        click("Send report")
        shows("Thank you. The Obrinex team will review this report.")
        val r = server.vc.reports.last()
        // The report the server stored carries Bob's profile id, the reason code "abuse" and the
        // typed note.
        assertEquals(listOf(bob.id, "abuse", "Rude messages"), listOf(r.getLong("profile_id"), r.getString("reason"), r.getString("note")))
    }
}
