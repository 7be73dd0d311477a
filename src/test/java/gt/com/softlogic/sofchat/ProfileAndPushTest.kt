/*
 * Robolectric tests of logout and push-id registration against the inherited backend. Each test
 * logs in with the inherited login() and drives the screen by clicking views and dialog buttons.
 * It then polls with waitUntil until the backend's agent push ids, socket channels or request log
 * show the effect. Session state is checked in both ApplicationClass and PaperUtils.
 */
package gt.com.softlogic.sofchat

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import backend.PusherSocket
import com.onesignal.OSSubscriptionState
import com.onesignal.OSSubscriptionStateChanges
import gt.com.softlogic.sofchat.activities.LoginActivity
import gt.com.softlogic.sofchat.activities.SplashActivity
import gt.com.softlogic.sofchat.global.PaperUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileAndPushTest : AppTest() {

    /**
     * True while any socket connection's client has joined at least one channel, and false once
     * every client's channel list is empty.
     */
    private fun subscribed() = backend.socket.connections.any { it.getAttachment<PusherSocket.Client>().channels.isNotEmpty() }

    @Test
    fun logoutAsksThenClearsSessionAndReturnsToLogin() {
        val main = login()
        // Waiting for both first stops the later empty-push-id and channel-left checks from
        // passing before anything was ever registered.
        waitUntil("push id registered and subscribed") { backend.agents[0].pushIds.isNotEmpty() && subscribed() }
        main.findViewById<View>(R.id.layoutBottomMenu3).performClick()
        assertEquals("Ana López", main.findViewById<TextView>(R.id.txtUserName).text)
        main.findViewById<View>(R.id.btnLogout).performClick()
        // The logout button only asks for confirmation, so the push id stays registered until the
        // dialog's positive button is pressed.
        assertTrue(backend.agents[0].pushIds.isNotEmpty())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Peeking leaves the started activity queued, so next() below can still take it.
        waitUntil("back to the splash") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(backend.agents[0].pushIds.isEmpty())
        assertEquals("", ApplicationClass.accessToken)
        assertEquals("", PaperUtils.getMyId())
        // Leaving the channel is awaited rather than asserted, so it may finish after the screen
        // change.
        waitUntil("channel left") { !subscribed() }
        next(next(main, SplashActivity::class.java), LoginActivity::class.java)
    }

    @Test
    fun failedLogoutKeepsSession() {
        val main = login()
        // With the backend stopped, the logout request has to fail.
        backend.stop()
        main.findViewById<View>(R.id.layoutBottomMenu3).performClick()
        main.findViewById<View>(R.id.btnLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast()?.contains("18080") == true }
        // No screen is started, and the stored id and token remain, so the agent stays signed in.
        assertNull(shadowOf(main).peekNextStartedActivity())
        assertEquals("1", PaperUtils.getMyId())
        assertTrue(ApplicationClass.accessToken.isNotEmpty())
    }

    @Test
    fun subscriptionChangeSavesAndSendsPushId() {
        val main = login()
        waitUntil("the stand-in's id sent") { backend.agents[0].pushIds == setOf(PaperUtils.getOnesignal()) }
        // Only a change from unsubscribed to subscribed counts
        main.onOSSubscriptionChanged(OSSubscriptionStateChanges(OSSubscriptionState(true, "a"), OSSubscriptionState(true, "other")))
        main.onOSSubscriptionChanged(OSSubscriptionStateChanges(OSSubscriptionState(false, ""), OSSubscriptionState(true, "device-2")))
        // Saving happens at once; only the send is awaited.
        assertEquals("device-2", PaperUtils.getOnesignal())
        waitUntil("new id sent") { "device-2" in backend.agents[0].pushIds }
        assertTrue("other" !in backend.agents[0].pushIds)
    }

    @Test
    fun pushIdIsSentOnlyWithTokenAndId() {
        // Before a token is set, the id is not sent.
        PaperUtils.setOnesignal("device-1")
        ApplicationClass.setOneSignal()
        ApplicationClass.accessToken = tokenOf("ana@sofchat.test", "ana123")
        // A token with an empty id is not sent either.
        PaperUtils.setOnesignal("")
        ApplicationClass.setOneSignal()
        PaperUtils.setOnesignal("device-3")
        ApplicationClass.setOneSignal()
        waitUntil("sent") { backend.agents[0].pushIds.isNotEmpty() }
        assertEquals(setOf("device-3"), backend.agents[0].pushIds)
        // A single registration request shows that the two earlier calls sent nothing.
        assertEquals(1, backend.log.count { it.startsWith("POST /api/authusuarioonesignals") })
    }
}
