/*
 * Base for the app's fragments: subclasses set mRootView and then call commonInit, which binds
 * mContext to the hosting MainActivity before running initView.
 */
package gt.com.softlogic.sofchat.fragments

import android.view.View
import androidx.fragment.app.Fragment
import gt.com.softlogic.sofchat.activities.MainActivity

open class BaseFragment : Fragment() {

    lateinit var mContext: MainActivity
    lateinit var mRootView : View


    fun commonInit() {
        mContext = activity as MainActivity
        initView()
    }

    open fun initView() {}

}
