package gt.com.softlogic.sofchat

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.widget.EditText
import backend.Backend
import gt.com.softlogic.sofchat.activities.LoginActivity
import gt.com.softlogic.sofchat.activities.MainActivity
import gt.com.softlogic.sofchat.activities.SplashActivity
import gt.com.softlogic.sofchat.structures.ConversationsInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

/**
 * Runs the app against a fresh backend stand-in on the port that the build's sofchat.backend
 * setting names.
 */
abstract class AppTest {

    lateinit var backend: Backend

    @Before
    fun startBackend() {
        // Android grants the manifest's normal permissions at install.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ApplicationClass.mConversations = ConversationsInfo()
        backend = Backend(URI(System.getProperty("sofchat.backend")).port, File("stubs/backend/seed.json"))
        backend.start()
    }

    @After
    fun stopBackend() {
        runCatching { ApplicationClass.pusher.disconnect() }
        runCatching { backend.stop() }
    }

    /** Runs the main thread until the condition holds; network answers arrive meanwhile. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The activity that the given one started, created and resumed. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The view of list page 0 (assigned) or 1 (unassigned). */
    fun MainActivity.page(page: Int) = supportFragmentManager.fragments.first { it.arguments?.getInt("EXTRA_ID") == page }.view!!

    fun app() = RuntimeEnvironment.getApplication() as ApplicationClass

    /** A call to the stand-in as another client makes it; gives the status and the body. */
    fun call(method: String, path: String, token: String, form: String = ""): Pair<Int, String> {
        val body = if (method == "GET" || method == "DELETE") null else form.toRequestBody("application/x-www-form-urlencoded".toMediaType())
        val request = Request.Builder().url(System.getProperty("sofchat.backend") + path)
            .header("Authorization", "Bearer $token").method(method, body).build()
        return OkHttpClient().newCall(request).execute().use { it.code to it.body!!.string() }
    }

    /** Another agent's token, logged in at the stand-in. */
    fun tokenOf(email: String, password: String) =
        Regex("\"access_token\":\"([^\"]+)").find(call("POST", "oauth/token", "", "username=$email&password=$password").second)!!.groupValues[1]

    /** From the splash, as a user starts the app, through login to the main screen. */
    fun login(email: String = "ana@sofchat.test", password: String = "ana123"): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = next(splash, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.editEmail).setText(email)
        login.findViewById<EditText>(R.id.editPassword).setText(password)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        waitUntil("main screen") { shadowOf(login).peekNextStartedActivity() != null }
        return next(login, MainActivity::class.java)
    }
}
