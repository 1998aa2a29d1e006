/*
 * Drives the sign-in screen and the session's life against Stub's server, and reads its tokens,
 * confirm links and minCode to check each outcome. Every test starts on a fresh app where no one
 * is signed in, so the first screen is the sign-in page. typeAndSubmit fills both fields and taps
 * "Sign in" without waiting for a result. The later tests change the server under a signed-in app,
 * through a second login, a removed token or closed sockets. They then check that the app signs
 * out and shows the matching notice.
 */
package com.obrinex.app

import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class SignInTest : AppTest() {
    private fun typeAndSubmit(email: String, password: String) {
        text("Email or phone").performTextInput(email)
        text("Password").performTextInput(password)
        click("Sign in")
    }

    @Test fun launchShowsSignInAndRefusesEmptyFields() {
        shows("Sign in with your Obrinex account")
        // On launch, the app's only permission request must be POST_NOTIFICATIONS.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        click("Sign in")
        shows("Please enter your email and password.")
    }

    @Test fun rightPasswordOpensHomeAndWrongShowsTheServersMessage() {
        val a = Stub.account()
        typeAndSubmit(a.email, "wrong-pass")
        shows("Wrong email, phone or password.")
        // Only the password is replaced; the email typed for the failed try stays in its field.
        text("Password").performTextReplacement(a.password)
        click("Sign in")
        waitOnline()
        shows("Online")
        assertEquals(a.email, Live.session?.email)
    }

    @Test fun inactiveAccountOffersToResendTheLink() {
        val a = server.addAccount("ina.${System.nanoTime()}@example.com", "secret-pass", "Ina", active = false)
        typeAndSubmit(a.email, a.password)
        shows("Please confirm your email first.")
        // No link is stored before the resend is tapped, so the later check proves the resend
        // created one.
        assertNull(server.confirmLinks[a.email])
        click("Send the confirmation link again")
        shows("We sent the confirmation link again.")
        waitFor("a new link") { server.confirmLinks[a.email] != null }
    }

    @Test fun updateRequiredAtSignInShowsTheBlockScreen() {
        val a = Stub.account()
        // With minCode at 2, sign-in must end on the update screen with no session. finally sets
        // it back to 1 so later tests in this JVM can sign in.
        server.minCode = 2
        try {
            typeAndSubmit(a.email, a.password)
            shows("Please update Obrinex")
            assertNull(Live.session)
        } finally { server.minCode = 1 }
    }

    @Test fun registerThenConfirmThenSignIn() {
        val email = "rita.${System.nanoTime()}@example.com"
        click("New to Obrinex? Create an account")
        text("Your name").performTextInput("Rita")
        text("Email").performTextInput(email)
        text("Password").performTextInput("secret-pass")
        click("Create account")
        shows("We sent a confirmation link to $email")
        text(email).assertExists()   // the sign-in field holds the new address
        // Fetching the stored link with a plain HTTP call confirms the account, as opening it in a
        // browser would.
        Stub.http.newCall(Request.Builder().url(server.confirmLinks[email]!!).build()).execute().close()
        text("Password").performTextInput("secret-pass")
        click("Sign in")
        waitOnline()
    }

    @Test fun signOutRevokesTheToken() {
        val a = Stub.account()
        signIn(a)
        val token = Live.session!!.token
        menu(0)
        click("Sign out")
        shows("Sign in with your Obrinex account")
        // server.tokens is read while holding the server's monitor, the same lock this class uses
        // when it removes tokens.
        waitFor("token revoked") { !synchronized(server) { server.tokens.containsKey(token) } }
    }

    @Test fun signingInOnAnotherPhoneSignsThisOneOut() {
        val a = Stub.account()
        signIn(a)
        // A second login for the same account with the HTTP client, as from another phone, must
        // end this app's session.
        Stub.post("/api/login.php", JSONObject().put("identifier", a.email).put("password", a.password).put("app_code", 1))
        shows("This account was signed in on another phone.")
        assertNull(Live.session)
    }

    @Test fun sessionSurvivesARestart() {
        val a = Stub.account()
        signIn(a)
        val token = Live.session!!.token
        // restartProcess drops what lives in memory but keeps stored data, so the app must come
        // back online with the same token.
        restartProcess()
        waitFor("online again") { Live.conn == ConnState.ONLINE }
        assertEquals(token, Live.session?.token)
    }

    @Test fun aTokenRejectedTwiceSignsOut() {
        val a = Stub.account()
        signIn(a)
        synchronized(server) {
            server.tokens.remove(Live.session!!.token)
            // The token is removed and then every socket of this account is closed, which makes
            // the app reconnect with a token the server no longer knows.
            server.conns.filter { it.account == a }.forEach { it.ws.close(1000, "gone") }
        }
        // Each check idles the main looper for up to a second, so the app's queued reconnect work
        // gets to run between checks.
        waitFor("signed out") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Live.session == null }
        shows("You were signed out. Please sign in again.")
        // Being signed out this way must also clear Vc.ready.
        assertFalse(Vc.ready)
    }
}
