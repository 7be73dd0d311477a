/*
 * Base class for the app's activities. It holds an optional progress HUD field, offers an
 * edge-to-edge full-screen window setup, and sends the back button to activityFinish, which does
 * nothing unless a subclass overrides it.
 */
package gt.com.softlogic.sofchat.activities

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD

open class BaseActivity : AppCompatActivity() {


    var mKProgressHUD: KProgressHUD? = null

    open fun initView() {

    }

    open fun setFullScreen() {
        window?.also {
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            it.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * There is no super call, so by default a back press never closes the screen.
     */
    override fun onBackPressed() {

        activityFinish()

    }

    open fun activityFinish() {

    }


}
