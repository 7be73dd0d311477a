package gt.com.softlogic.sofchat

import android.Manifest
import android.content.pm.PackageManager
import gt.com.softlogic.sofchat.activities.LoginActivity
import gt.com.softlogic.sofchat.activities.MainActivity
import gt.com.softlogic.sofchat.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : AppTest() {

    @Test
    fun emptyStoreOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        next(splash, LoginActivity::class.java)
    }

    @Test
    fun loginSavesSessionAndConnects() {
        val main = login()
        assertEquals("1", ApplicationClass.myUid)
        waitUntil("conversations loaded") { ApplicationClass.mConversations.assignedList.size == 1 }
        assertEquals(MainActivity::class.java, main.javaClass)
    }
}
