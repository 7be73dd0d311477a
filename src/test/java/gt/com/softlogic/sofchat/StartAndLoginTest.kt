/*
 * Robolectric tests of the start and login path. They cover the splash screen's choice between
 * login and main, its permission request, the login form's checks, and what a successful login
 * stores. Activities are built with Robolectric, and the inherited next() follows the activity
 * each one starts. Results are read from ApplicationClass, PaperUtils, toasts and the backend's
 * token set. A restart is imitated by clearing ApplicationClass's in-memory fields and calling the
 * application's onCreate again, while the stored data stays in place.
 */
package gt.com.softlogic.sofchat

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import gt.com.softlogic.sofchat.activities.LoginActivity
import gt.com.softlogic.sofchat.activities.MainActivity
import gt.com.softlogic.sofchat.activities.SplashActivity
import gt.com.softlogic.sofchat.global.PaperUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : AppTest() {

    @Test
    fun emptyStoreOpensLogin() {
        // With an empty store, the splash goes straight to login.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        next(splash, LoginActivity::class.java)
    }

    @Test
    fun savedSessionOpensMainAfterRestart() {
        login()
        waitUntil("push id registered") { backend.agents[0].pushIds.isNotEmpty() }
        // Disconnecting drops the old subscription, so the wait below can only pass on a new one.
        ApplicationClass.pusher.disconnect()
        // The app starts again: memory is empty, the store is not
        ApplicationClass.myUid = ""
        ApplicationClass.accessToken = ""
        ApplicationClass.mTipifications = emptyList()
        // Cleared so that the wait below sees the push id being sent again after the restart.
        backend.agents[0].pushIds.clear()
        // onCreate reloads the tipifications from the store, and both come back even though memory
        // was emptied.
        app().onCreate()
        assertEquals(2, ApplicationClass.mTipifications.size)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        next(splash, MainActivity::class.java)
        waitUntil("socket subscribed and push id sent again") {
            backend.socket.connections.any { it.getAttachment<backend.PusherSocket.Client>().channels.isNotEmpty() } &&
                backend.agents[0].pushIds == setOf(PaperUtils.getOnesignal())
        }
    }

    @Test
    fun deniedPermissionToastsThenGoesOn() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash asks for its permissions with request code 10, the code the answer below
        // repeats.
        assertEquals(10, shadowOf(splash).lastRequestedPermission.requestCode)
        // Drops any activity started so far, so next() sees only what follows the permission
        // answer.
        shadowOf(splash).nextStartedActivity
        // The result 0 grants INTERNET and -1 denies ACCESS_NETWORK_STATE, which makes a partial
        // grant.
        splash.onRequestPermissionsResult(10, arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE), intArrayOf(0, -1))
        assertEquals(app().getString(R.string.not_allowed_all_permissions), ShadowToast.getTextOfLatestToast())
        next(splash, LoginActivity::class.java)
    }

    @Test
    fun loginSavesSessionAndConnects() {
        login("ana@sofchat.test ")
        assertEquals("1", ApplicationClass.myUid)
        // The trailing space typed in the email is gone from the saved value.
        assertEquals("ana@sofchat.test", ApplicationClass.myEmail)
        assertEquals("Ana López", PaperUtils.getUserName())
        waitUntil("conversations loaded") { ApplicationClass.mConversations.assignedList.size == 1 }
        // What was stored reads back the same after a restart
        ApplicationClass.mPredefined = emptyList()
        PaperUtils.loadSavedData()
        assertEquals(listOf("Saludo", "Catálogo"), ApplicationClass.mPredefined.map { it.shortMessage })
        assertEquals(listOf("Venta realizada", "Consulta resuelta"), ApplicationClass.mTipifications.map { it.name })
        // The token kept by the app is one that the backend issued.
        assertTrue(ApplicationClass.accessToken in backend.tokens())
    }

    private fun loginScreen(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editEmail).setText(email)
        login.findViewById<EditText>(R.id.editPassword).setText(password)
        return login
    }

    @Test
    fun invalidFieldsStopBeforeSending() {
        // Each row holds an email, a password, the field that must show the error, and the
        // expected error string. listOf over mixed types gives List<Any>, hence the casts below.
        for ((email, password, field, error) in listOf(
            listOf("", "x", R.id.editEmail, R.string.email_required),
            listOf("ana@", "x", R.id.editEmail, R.string.email_is_incorrect),
            listOf("ana@sofchat.test", "", R.id.editPassword, R.string.password_required))) {
            val login = loginScreen(email as String, password as String)
            login.findViewById<View>(R.id.btnLogin).performClick()
            val edit = login.findViewById<EditText>(field as Int)
            assertEquals(app().getString(error as Int), edit.error.toString())
            // The failing field is given an animation and takes focus.
            assertNotNull(edit.animation)
            assertTrue(edit.hasFocus())
        }
        // No login succeeded for any of the rows.
        assertTrue(backend.tokens().isEmpty())
    }

    @Test
    fun noNetworkAndWrongPasswordShowToasts() {
        // The current network is kept so it can be put back after the offline case.
        val connectivity = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // A null active network makes the login show the no-internet toast instead of sending.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        loginScreen("ana@sofchat.test", "ana123").findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        val login = loginScreen("ana@sofchat.test", "wrong")
        // Done on the password field sends the form too
        login.findViewById<EditText>(R.id.editPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The toast carries the backend's 401 message for wrong credentials.
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() == "Las credenciales no son correctas" }
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("", ApplicationClass.accessToken)
    }
}
