/*
 * Login screen: checks the email and password fields, then posts them with fixed password-grant
 * parameters through Retrofit. On success it stores the returned identity and token through
 * PaperUtils, starts the push services and moves to MainActivity. The login button and the
 * keyboard Done action on the password field both run the same loginTask. Checking stops at the
 * first failing field: that field gets an error, a shake and the keyboard again. The server answer
 * arrives asynchronously in the callback, which always hides the progress dialog before anything
 * else.
 */
package gt.com.softlogic.sofchat.activities

import android.os.Bundle
import android.util.Patterns
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.rey.material.widget.Button
import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.apis.MyAPI
import gt.com.softlogic.sofchat.apis.RetrofitClientInstance
import gt.com.softlogic.sofchat.global.PaperUtils
import gt.com.softlogic.sofchat.global.gotoActivityClear
import gt.com.softlogic.sofchat.global.hideKeyboard
import gt.com.softlogic.sofchat.global.hideProgressDialog
import gt.com.softlogic.sofchat.global.isInternetConnected
import gt.com.softlogic.sofchat.global.parseErrorMessageFromErrorBody
import gt.com.softlogic.sofchat.global.shakeAnimation
import gt.com.softlogic.sofchat.global.showKeyboard
import gt.com.softlogic.sofchat.global.showProgressDialog
import gt.com.softlogic.sofchat.global.showToast
import gt.com.softlogic.sofchat.models.AuthModel

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_login)
        initView()
    }

    override fun initView() {
        // The version shown is a fixed literal formatted as "ver. 1.2.4", not read from the
        // package.
        findViewById<TextView>(R.id.txtVersion).text = String.format("ver. %s", "1.2.4")

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            loginTask()
        }

        findViewById<EditText>(R.id.editPassword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginTask()
                // Returning true consumes Done so its default keyboard handling does not run;
                // other actions return false and pass through.
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * A single back press closes the login screen directly.
     */
    override fun activityFinish() {
        finish()
    }

    private fun loginTask() {

        // Connectivity is checked first, so no field errors are shown while offline.
        if (!isInternetConnected(this@LoginActivity)) {
            showToast(this@LoginActivity, getString(R.string.no_internet))
            return
        }

        val strEmail = findViewById<EditText>(R.id.editEmail).text.toString()
        val strPassword = findViewById<EditText>(R.id.editPassword).text.toString()

        if (strEmail.isEmpty()) {
            findViewById<EditText>(R.id.editEmail).error = getString(R.string.email_required)
            shakeAnimation(findViewById<EditText>(R.id.editEmail))
            showKeyboard(findViewById<EditText>(R.id.editEmail))
            return
        }
        // Only the emptiness check uses the raw text; the format check trims it, and the trimmed
        // text is what gets sent and saved.
        if (!Patterns.EMAIL_ADDRESS.matcher(strEmail.trim()).matches()) {
            findViewById<EditText>(R.id.editEmail).error = getString(R.string.email_is_incorrect)
            shakeAnimation(findViewById<EditText>(R.id.editEmail))
            showKeyboard(findViewById<EditText>(R.id.editEmail))
            return
        }
        if (strPassword.isEmpty()) {
            findViewById<EditText>(R.id.editPassword).error = getString(R.string.password_required)
            shakeAnimation(findViewById<EditText>(R.id.editPassword))
            showKeyboard(findViewById<EditText>(R.id.editPassword))
            return
        }

        // The keyboard is hidden before the progress dialog appears and the request is queued.
        hideKeyboard(findViewById<Button>(R.id.btnLogin))

        showProgressDialog(this@LoginActivity)

        // These keys are the fields the login endpoint receives; grant_type, client_id and
        // client_secret are fixed literals, and only username and password come from the form.
        val paramsMap = HashMap<String, Any>()
        paramsMap["username"] = strEmail.trim()
        paramsMap["password"] = strPassword
        paramsMap["grant_type"] = "password"
        paramsMap["client_id"] = "2"
        paramsMap["client_secret"] = "YOUR_CLIENT_SECRET"

        val call = RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java).login(paramsMap)
        call.enqueue(object : retrofit2.Callback<AuthModel> {
            override fun onResponse(call: retrofit2.Call<AuthModel>, response: retrofit2.Response<AuthModel>?) {
                hideProgressDialog(this@LoginActivity)

                // The generic message is the default and is cleared only when a success response
                // has a non-null body, so a successful response with an empty body still shows it.
                var strError = getString(R.string.unexpected_server_error)
                if (response != null && response.isSuccessful) {
                    response.body()?.also {
                        PaperUtils.setMyId(it.uid)
                        // The email saved is the trimmed text the user typed, not a value from the
                        // response.
                        PaperUtils.setMyEmail(strEmail.trim())
                        PaperUtils.setAccessToken(it.access_token)
                        PaperUtils.setUserName(it.name)
                        PaperUtils.setPredefined(it.predefined)
                        PaperUtils.setTipifications(it.tipifications)

                        ApplicationClass.initPusher()
                        ApplicationClass.setOneSignal()

                        gotoActivityClear(this@LoginActivity, MainActivity::class.java)

                        // The lines after navigation still run, so clearing strError here is what
                        // stops the toast on success.
                        strError = ""  // don't show error
                    }
                } else {
                    // On a non-success status the error body is parsed into the message. When
                    // there is no error body, or the response is null, the generic message stays.
                    response?.errorBody()?.also {
                        strError = parseErrorMessageFromErrorBody(it.string())
                    }
                }
                if (strError.isNotEmpty())
                    showToast(this@LoginActivity, strError)
            }

            // Network or conversion failures end here: the throwable's message is shown, or the
            // generic text if there is none.
            override fun onFailure(call: retrofit2.Call<AuthModel>, t: Throwable?) {
                hideProgressDialog(this@LoginActivity)
                showToast(this@LoginActivity, t?.localizedMessage ?: getString(R.string.unexpected_server_error))

            }
        })

    }

}
