/*
 * Shows one of the two shared conversation lists in ApplicationClass.mConversations, chosen by the
 * EXTRA_ID argument. onCreateView inflates the layout and calls commonInit, which leads to
 * initView. initView reads the type, wires the RecyclerView to the adapter and registers a local
 * receiver. Rows change only when a "BROADCAST_LIST_REFRESH" broadcast runs refreshList, and
 * onResume calls ApplicationClass.getActivityListTask. Tapping a row opens DetailActivity with
 * this fragment's type and the conversation id.
 */
package gt.com.softlogic.sofchat.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.activities.DetailActivity
import gt.com.softlogic.sofchat.global.gotoActivity
import gt.com.softlogic.sofchat.global.isMedia
import gt.com.softlogic.sofchat.structures.ConversationInfo

class CommonListFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var txtNoData: TextView

    /**
     * 0 selects the assigned list; any other value selects the unassigned one.
     */
    var mType  = 0
    /**
     * Starts empty, so the adapter shows no rows until the first refresh broadcast arrives.
     */
    private var mList: List<ConversationInfo> = ArrayList()
    /**
     * Being an inner class, the adapter reads mList when it binds. Reassigning mList and then
     * calling notifyDataSetChanged is enough to redraw it.
     */
    private var  mAdapter = MyAdapter()
    /**
     * Kept so onDestroyView can unregister the same receiver that setListener registered.
     */
    private var mRefreshReceiver: BroadcastReceiver? = null



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_common_list, container, false)
        // mRootView must be assigned first, because initView looks up views inside it.
        commonInit()
        return mRootView
    }

    override fun onResume() {
        super.onResume()

        ApplicationClass.getActivityListTask()
    }




    override fun initView() {

        if (arguments != null) {
            // If EXTRA_ID is missing, the default of 0 is used, which shows the assigned list.
            mType = arguments!!.getInt("EXTRA_ID", 0)
        }

        txtNoData = mRootView.findViewById(R.id.txtNoData)

        recyclerView = mRootView.findViewById(R.id.recyclerView)
        recyclerView.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = mAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (recyclerView.childCount != 0) {
                    val view = recyclerView.getChildAt(0)
                    val top = view.top

                }
            }
        })


        // Registered last, once recyclerView and txtNoData are set, because refreshList uses both.
        setListener()
    }




    // Type 0 shows the assigned conversations, any other type the unassigned ones
    private fun refreshList(){

        mList = if(mType==0) ApplicationClass.mConversations.assignedList else ApplicationClass.mConversations.notAssignedList

        // An empty list shows the no-data text and hides the RecyclerView without notifying the
        // adapter. The adapter is notified only on a non-empty refresh.
        if(mList.isEmpty()){
            txtNoData.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }else{
            txtNoData.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            mAdapter.notifyDataSetChanged()
        }

    }





    /**
     * Registers a new receiver on each initView call; onDestroyView unregisters it, so a recreated
     * view has one listener.
     */
    private fun setListener() {

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "BROADCAST_LIST_REFRESH" -> {
                        refreshList()
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(mContext)
            .registerReceiver(receiver, IntentFilter("BROADCAST_LIST_REFRESH"))
        mRefreshReceiver = receiver

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // mContext is still the MainActivity here, since it was set in commonInit and stays bound
        // for the life of the fragment.
        mRefreshReceiver?.let { LocalBroadcastManager.getInstance(mContext).unregisterReceiver(it) }
    }


    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return mList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_common_list, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val info = mList[position]

            holder.txtName.text = info.name
            // When isMedia() holds for the last message, the word "Image" appears instead of the
            // raw text.
            holder.txtMessage.text = if(info.last_message.isMedia()) "Image" else info.last_message
            holder.txtTime.text = info.updated_at_time

            // The badge appears only for a positive count: a count of 3 shows "3", while 0 hides
            // the badge.
            if(info.number_new_messages>0){
                holder.txtNewMessageCount.visibility = View.VISIBLE
                holder.txtNewMessageCount.text = info.number_new_messages.toString()
            }else{
                holder.txtNewMessageCount.visibility = View.GONE
            }

            // The listener captures this row's info, so a recycled holder is given a new listener,
            // with the current id, on each bind.
            holder.layoutHolder.setOnClickListener {
                gotoActivity(mContext, DetailActivity::class.java,
                    "EXTRA_TYPE" to mType,
                    "EXTRA_ID" to info.id)
            }

        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layoutHolder = view.findViewById<LinearLayout>(R.id.layoutHolder)
            val txtName = view.findViewById<TextView>(R.id.txtName)
            val txtMessage  = view.findViewById<TextView>(R.id.txtMessage)
            val txtTime  = view.findViewById<TextView>(R.id.txtTime)
            val txtNewMessageCount  = view.findViewById<TextView>(R.id.txtNewMessageCount)
        }
    }


}
