/*
 * Exercises the app's update check against the test server: each test sets the server's latest or
 * minimum version code, triggers a check, and then checks what the screen and the update state
 * show. Each test sets the server's code back to 1 in a finally block so that later tests see no
 * update.
 */
package com.obrinex.app

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.TimeUnit

class UpdateTest : AppTest() {
    /** Back to the app after a while: the version check runs again. */
    private fun comeBackLater() {
        val last = FreshApp.field(AppUpdate, "lastCheck")
        // Moves lastCheck 11 minutes (660,000 ms) into the past, so that the next resume counts as
        // coming back after a while.
        last.set(AppUpdate, last.getLong(AppUpdate) - TimeUnit.MINUTES.toMillis(11))
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Stopping and then resuming the activity runs the app's resume handling again with the
        // aged timestamp.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun availableShowsABannerThatStaysDismissedForThatVersion() {
        signIn(Stub.account())
        server.latestCode = 2; server.latestName = "2.0"
        try {
            comeBackLater()
            shows("New version 2.0 available")
            click("✕")
            waitFor("banner gone") { AppUpdate.available == null }
            comeBackLater()
            // hasText with substring set to true matches any text that contains "New version".
            // Once no such node is left, the second check has run without showing the dismissed
            // 2.0 again.
            waitFor("the check ran") { rule.onAllNodes(androidx.compose.ui.test.hasText("New version", true)).fetchSemanticsNodes().isEmpty() }
            assertNull(AppUpdate.available)
        } finally { server.latestCode = 1 }
    }

    @Test fun requiredBlocksTheAppAndCheckAgainResumes() {
        signIn(Stub.account())
        server.minCode = 2
        try {
            comeBackLater()
            shows("Please update Obrinex")
            waitFor("offline") { Live.conn == ConnState.OFF }
        } finally { server.minCode = 1 }
        // The finally block has already set minCode back to 1, so this check finds no required
        // update and the app can go online again.
        click("Check again")
        waitFor("online again") { Live.conn == ConnState.ONLINE }
        shows("Online")
    }

    @Test fun aboutCheckShowsTheResult() {
        click("About Obrinex")
        click("Check for updates")
        shows("You have the latest version.")
        server.latestCode = 3; server.latestName = "3.0"
        try {
            click("Check for updates")
            shows("Version 3.0 is available.")
        } finally { server.latestCode = 1 }
    }
}
