/*
 * Shows the saved user name and a logout button. Confirming the dialog calls doLogout, which asks
 * the server to delete the stored push token. Local logout happens only once the server responds,
 * and Retrofit calls onResponse for any HTTP status, errors included. Logging out clears the saved
 * data, leaves the "private-sofchat" channel and restarts at SplashActivity with a cleared back
 * stack. A network failure leaves the session as it was and shows a toast.
 */
package gt.com.softlogic.sofchat.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rey.material.widget.Button
import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.activities.SplashActivity
import gt.com.softlogic.sofchat.apis.MyAPI
import gt.com.softlogic.sofchat.apis.RetrofitClientInstance
import gt.com.softlogic.sofchat.global.PaperUtils
import gt.com.softlogic.sofchat.global.gotoActivityClear
import gt.com.softlogic.sofchat.global.showConfirmDialog
import gt.com.softlogic.sofchat.global.showToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false)
        commonInit()
        return mRootView
    }

    override fun initView() {
        val txtUserName  = mRootView.findViewById<TextView>(R.id.txtUserName)
        txtUserName.text = PaperUtils.getUserName()

        val btnLogout  = mRootView.findViewById<Button>(R.id.btnLogout)
        btnLogout.setOnClickListener {
            // "Seguro?" is used only when the fragment has no activity to resolve the string
            // resource.
            showConfirmDialog(mContext, activity?.getString(R.string.logout_confirm)?:"Seguro?", DialogInterface.OnClickListener{ _, _ ->
                doLogout()
            })
        }
    }


    fun doLogout(){

        RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
            .onesignalRemoveToken(PaperUtils.getOnesignal()).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Runs for every HTTP response, including error statuses, so logout proceeds even
                // if the server rejects the delete.
                PaperUtils.clearSavedData()

                //region pusher unsubscribe
                ApplicationClass.pusher.unsubscribe("private-sofchat")
                //endregion

                gotoActivityClear(mContext, SplashActivity::class.java)

            }
            override fun onFailure(call: Call<String>, t: Throwable?) {
                // If the throwable or its message is null, the generic server-error string is
                // shown instead.
                showToast(mContext, t?.localizedMessage?:getString(R.string.unexpected_server_error))
            }
        })
    }


}
