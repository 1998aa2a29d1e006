/*
 * Walks the settings hub and its pages from the home screen's first "⋮" menu as a signed-in owner,
 * then checks what each save changed in the server's account and site records. settings signs in,
 * opens the hub and taps each given page name in turn. field picks text fields by their order on
 * screen, so these tests rely on each page's field order. Some tests sign in on their own so they
 * can set site values or Live state before the pages open.
 */
package com.obrinex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obrinex.stub.Account
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The settings hub and its pages, through the home screen's menu. */
class SettingsTest : AppTest() {
    private lateinit var me: Account
    private fun settings(vararg pages: String) {
        me = Stub.account(); signIn(me)
        menu(0); click("Settings")
        pages.forEach { click(it) }
    }
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test fun theHubOpensEachPageAndBackReturns() {
        settings()
        // Each pair holds a hub row and a text only its page shows. After each page, Back must
        // return to the hub, where "Sign out" shows again.
        for ((row, page) in listOf("AI" to "System prompt", "Team" to "Add agent", "Banned IPs" to "No banned IPs.",
                "Shortcuts" to "Type /N in a chat", "Install" to me.site.key)) {
            click(row); shows(page)
            click("‹ Back"); shows("Sign out")
        }
        // Every row's "›" stands at the right edge, whatever its title.
        assertEquals(1, rule.onAllNodes(hasText("›"), useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot.right }.distinct().size)
        click("‹ Back")
        // A last Back empties the settings stack, and the home screen's "Online" shows again.
        waitFor("home") { SettingsUi.stack.isEmpty() }
        shows("Online")
    }

    @Test fun aiSettingsLoadAndSave() {
        settings("AI", "AI settings")
        // "auto" is shown once the settings have loaded. The second field is replaced with "nl",
        // and the check expects replyLanguage "nl" next to aiMode "ai" and widgetLang "en".
        shows("auto")
        field(1).performTextReplacement("nl")
        click("Save")
        shows("AI settings saved.")
        assertEquals(listOf("ai", "nl", "en"), listOf(me.site.aiMode, me.site.replyLanguage, me.site.widgetLang))
    }

    @Test fun thePromptSavesAndTurnsThatAreNoNumberBecome20() {
        // turns is set on the site before signing in, so the prompt page loads with 7.
        me = Stub.account(); me.site.turns = 7
        signIn(me); menu(0); click("Settings"); click("AI"); click("System prompt")
        shows("7")
        field(0).performTextReplacement("Be brief.")
        // "abc" is not a number, so the save must store 20 turns, on the site and on screen.
        field(1).performTextReplacement("abc")
        click("Save")
        shows("Prompt saved.")
        assertEquals(listOf<Any>("Be brief.", 20), listOf(me.site.prompt, me.site.turns))
        shows("20")
    }

    @Test fun theTeamListsAndAFailedAddKeepsTheForm() {
        settings("Team")
        shows("Olivia Owner (you)")
        val clock = Regex("last login: \\d\\d:\\d\\d")
        // Matches any text node that holds a "last login: HH:MM" time.
        rule.onNode(SemanticsMatcher("a clock time") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { clock.containsMatchIn(it) } }).assertExists()
        click("Add agent")
        field(0).performTextInput("Alex")
        // Reusing my own email makes the first Add fail. The form keeps "Alex", so only the email
        // field needs replacing before the second try.
        field(1).performTextInput(me.email)
        field(2).performTextInput("agent-pass")
        click("Add")
        shows("An account with this email already exists.")
        text("Alex").assertExists()
        field(1).performTextReplacement("alex.${me.id}@example.com")
        click("Add")
        shows("Alex can now sign in.")
        shows("alex.${me.id}@example.com · active")
        // The agent added from this page is stored with ctype "admin".
        assertEquals("admin", server.accounts.single { it.email == "alex.${me.id}@example.com" }.ctype)
    }

    @Test fun bansListAndUnbanClearsTheLiveMark() {
        me = Stub.account(); signIn(me)
        // The ban is made through Live before the page opens, for 3 days. The page must therefore
        // show its end as today plus 3 days in "d MMM" form.
        Live.banIp("203.0.113.9", 3, "spam")
        waitFor("banned") { Live.banned["203.0.113.9"] == true }
        menu(0); click("Settings"); click("Banned IPs")
        shows("spam · by Olivia Owner")
        shows("until " + java.time.LocalDate.now().plusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("d MMM")))
        click("Unban")
        shows("IP 203.0.113.9 unbanned.")
        shows("No banned IPs.")
        // Unbanning must also drop the IP from Live.banned, not just from the page's list.
        assertEquals(null, Live.banned["203.0.113.9"])
    }

    @Test fun shortcutsAreAddedEditedUsedInAChatAndDeleted() {
        settings("Shortcuts")
        click("Add shortcut")
        field(1).performTextInput("See you soon")
        click("Save")
        shows("Shortcut /1 saved.")
        click("/1")
        field(1).performTextReplacement("See you later, {visitor_name}")
        click("Save")
        // The saved shortcut must reach Vc.quickReplies as number 1, with the {visitor_name}
        // placeholder kept as typed.
        waitFor("pushed") { Vc.quickReplies.map { it.n to it.text } == listOf(1 to "See you later, {visitor_name}") }
        SettingsUi.reset()
        // A visitor named Ann connects and sends a message over plain HTTP, so a chat with her
        // exists to open from home.
        val sid = Stub.post("/visitor/connect.php", JSONObject().put("site_key", me.site.key).put("name", "Ann")).getString("sid")
        Stub.post("/visitor/message.php", JSONObject().put("sid", sid).put("text", "hi"))
        click("Ann")
        rule.onNode(hasSetTextAction()).performTextInput("/1")
        // After "/1" and then a space, the composer must show the shortcut with {visitor_name}
        // filled in as "Ann".
        rule.onNode(hasSetTextAction()).performTextInput(" ")
        shows("See you later, Ann")
        click("‹ Back")
        menu(0); click("Settings"); click("Shortcuts")
        // Deleting the shortcut must also empty Vc.quickReplies.
        click("Delete")
        waitFor("gone") { Vc.quickReplies.isEmpty() }
    }
}
