/*
 * Launch screen. It first calls ApplicationClass.setOneSignal, then checks INTERNET and
 * ACCESS_NETWORK_STATE at runtime. Once the check passes, or the permission dialog returns, it
 * opens MainActivity if a stored uid and access token exist and LoginActivity otherwise. Routing
 * goes ahead even when permissions are refused, after a toast.
 */
package gt.com.softlogic.sofchat.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.global.gotoActivityClear
import gt.com.softlogic.sofchat.global.showToast

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFullScreen()

        setContentView(R.layout.activity_splash)

        initView()

    }


    override fun initView() {

        ApplicationClass.setOneSignal()

        if (checkPermissions()) {
            gotoNextActivity()
        }

    }

    private fun gotoNextActivity() {
        // Both values must be non-empty; if either is empty the user goes to login.
        if (ApplicationClass.myUid != "" && ApplicationClass.accessToken.isNotEmpty()) {
            gotoActivityClear(this, MainActivity::class.java)
        } else {
            gotoActivityClear(this, LoginActivity::class.java)
        }
    }

    private fun checkPermissions(): Boolean {
        // Below API 23 there is no runtime check and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ) {
                // Request code 10 is matched in onRequestPermissionsResult; returning false hands
                // navigation over to that callback.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE), 10)
                return false
            }
        }

        return true

    }


    override fun activityFinish() {
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            10 -> {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // every result is granted. For example, [0, -1] sums to -1 and shows the toast. An
                // empty array, which means the request was cancelled, also shows it.
                var grantSum = 0
                for (result in grantResults) {
                    grantSum += result
                }

                if (grantResults.isEmpty() || grantSum != 0) {
                    showToast(this, getString(R.string.not_allowed_all_permissions))
                }
                // Navigation happens whatever the permission outcome.
                gotoNextActivity()

            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        }
    }


}
