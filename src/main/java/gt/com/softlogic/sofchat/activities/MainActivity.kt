/*
 * Main screen after login. It shows a three-page ViewPager2 with swiping turned off, driven by a
 * custom bottom menu. The three menu taps and the pager's page-change callback all go through
 * selectPage, which moves the pager and recolours the menu and top title. Pages 0 and 1 are
 * CommonListFragment instances that get their index as EXTRA_ID; page 2 is ProfileFragment. A
 * local broadcast receiver updates unread badges on the first two menu entries. OneSignal
 * subscription changes save a newly subscribed push user id. Leaving needs two back presses within
 * three seconds.
 */
package gt.com.softlogic.sofchat.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.fragments.CommonListFragment
import gt.com.softlogic.sofchat.fragments.ProfileFragment
import gt.com.softlogic.sofchat.global.PaperUtils
import gt.com.softlogic.sofchat.global.showToast

class MainActivity : BaseActivity(), OSSubscriptionObserver {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always shows the toast.
     */
    private var mPrevBackPressed: Long = 0
    /**
     * Window in milliseconds for the second back press.
     */
    private val BACK_PRESS_TIME_INTERVAL = 3000
    private var mCountReceiver: BroadcastReceiver? = null

    /**
     * Built during field initialization with the support fragment manager and this activity's
     * lifecycle.
     */
    private val myAdapter = MyAdapter(supportFragmentManager)

    /**
     * Inner so that its constructor can pass the enclosing activity's lifecycle to
     * FragmentStateAdapter.
     */
    private inner class MyAdapter: FragmentStateAdapter {

        constructor(fm: FragmentManager) : super(fm, lifecycle)

        // Position 2 gives ProfileFragment; positions 0 and 1 give a CommonListFragment whose
        // EXTRA_ID is that position, e.g. position 1 gets EXTRA_ID = 1.
        override fun createFragment(position: Int): Fragment {
            val fragment : Fragment
            if (position == 2 ) {
                fragment =  ProfileFragment()
            } else {
                val bundle = Bundle()
                bundle.putInt("EXTRA_ID", position)
                fragment = CommonListFragment()
                fragment.arguments = bundle
            }
            return fragment
        }

        // Must stay 3 to match the three menu entries and the three cases handled in selectPage.
        override fun getItemCount(): Int {
            return 3
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()

    }

    override fun initView() {

        // With swiping off, pages change only through selectPage.
        findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = false
        // With a limit of 3 and only 3 pages, every page stays attached once created.
        findViewById<ViewPager2>(R.id.viewPager2).offscreenPageLimit = 3  // prevent clear of fragment
        findViewById<ViewPager2>(R.id.viewPager2).adapter = myAdapter
        findViewById<ViewPager2>(R.id.viewPager2).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback()
        {
            // Keeps menu colours and title in step with whatever page the pager reports as
            // selected.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectPage(position)
            }
        })

        findViewById<RelativeLayout>(R.id.layoutBottomMenu1).setOnClickListener {
            selectPage(0)
        }
        findViewById<RelativeLayout>(R.id.layoutBottomMenu2).setOnClickListener {
            selectPage(1)
        }
        findViewById<RelativeLayout>(R.id.layoutBottomMenu3).setOnClickListener {
            selectPage(2)
        }

        setListener()

        // Registers this activity so that onOSSubscriptionChanged receives OneSignal subscription
        // updates.
        OneSignal.addSubscriptionObserver(this)
    }



    /**
     * Resets all three entries to the normal colour and then highlights one. An index outside 0..2
     * moves the pager but leaves every entry normal and the title unchanged.
     */
    private fun selectPage(index: Int) {
        findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(index, true)

        findViewById<ImageView>(R.id.imgBottomMenu1).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_menu_normal_color)
        findViewById<TextView>(R.id.txtBottomMenu1).setTextColor(ContextCompat.getColor(this, R.color.bottom_menu_normal_color))
        findViewById<ImageView>(R.id.imgBottomMenu2).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_menu_normal_color)
        findViewById<TextView>(R.id.txtBottomMenu2).setTextColor(ContextCompat.getColor(this, R.color.bottom_menu_normal_color))
        findViewById<ImageView>(R.id.imgBottomMenu3).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_menu_normal_color)
        findViewById<TextView>(R.id.txtBottomMenu3).setTextColor(ContextCompat.getColor(this, R.color.bottom_menu_normal_color))

        when (index) {
            0 -> {
                findViewById<ImageView>(R.id.imgBottomMenu1).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_menu_selected_color)
                findViewById<TextView>(R.id.txtBottomMenu1).setTextColor(ContextCompat.getColor(this, R.color.bottom_menu_selected_color))

                findViewById<TextView>(R.id.txtTopTitle).text = getString(R.string.bottom_menu_1)
            }
            1 -> {
                findViewById<ImageView>(R.id.imgBottomMenu2).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_menu_selected_color)
                findViewById<TextView>(R.id.txtBottomMenu2).setTextColor(ContextCompat.getColor(this, R.color.bottom_menu_selected_color))

                findViewById<TextView>(R.id.txtTopTitle).text = getString(R.string.bottom_menu_2)
            }
            2 -> {
                findViewById<ImageView>(R.id.imgBottomMenu3).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_menu_selected_color)
                findViewById<TextView>(R.id.txtBottomMenu3).setTextColor(ContextCompat.getColor(this, R.color.bottom_menu_selected_color))

                findViewById<TextView>(R.id.txtTopTitle).text = getString(R.string.bottom_menu_3)
            }
        }

    }


    private fun setListener() {

        // Handles count broadcasts: a count of 0, or a missing extra (which defaults to 0), hides
        // that badge; any other value shows it as text. Only the first two menu entries have
        // badges.
        val receiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if(intent != null && intent.action == "BROADCAST_COUNT" ) {

                    val unreadAssigned = intent.getIntExtra("EXTRA_UNREAD_ASSIGNED", 0)
                    if (unreadAssigned == 0) {
                        findViewById<TextView>(R.id.txtBottomUnread1).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.txtBottomUnread1).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtBottomUnread1).text = unreadAssigned.toString()
                    }

                    val unreadUnassigned = intent.getIntExtra("EXTRA_UNREAD_UNASSIGNED", 0)
                    if (unreadUnassigned == 0) {
                        findViewById<TextView>(R.id.txtBottomUnread2).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.txtBottomUnread2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtBottomUnread2).text = unreadUnassigned.toString()
                    }

                }
            }
        }
        // Registered on every initView call and unregistered when this activity is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("BROADCAST_COUNT"))
        // Kept so that onDestroy can unregister it.
        mCountReceiver = receiver

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only if setListener has run.
        mCountReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    override fun onBackPressed() {

        activityFinish()

    }

    /**
     * Example: with mPrevBackPressed at 0, a press at time 10000 shows the toast and stores 10000.
     * A press at 12000 gives 2000 < 3000 and finishes; a press at 14000 instead would show the
     * toast again and restart the window.
     */
    override fun activityFinish() {
        if (System.currentTimeMillis() - mPrevBackPressed < BACK_PRESS_TIME_INTERVAL) {
            finish()
        } else {
            showToast(this, getString(R.string.press_again_to_exit))
            mPrevBackPressed = System.currentTimeMillis()
        }
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        // Acts only on a change from unsubscribed to subscribed; it stores the new user id and
        // then calls ApplicationClass.setOneSignal again.
        if (stateChanges != null && stateChanges.from != null && stateChanges.to != null && !stateChanges.from!!.subscribed && stateChanges.to!!.subscribed) {
            val strOneSignal = stateChanges.to!!.userId
            PaperUtils.setOnesignal(strOneSignal)
            ApplicationClass.setOneSignal()
        }
    }


}
