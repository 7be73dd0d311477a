/*
 * Shows one chat conversation: it loads the messages from the server, keeps them current through a
 * Pusher channel, and lets the agent send text, images, predefined replies and payment links, or
 * claim and close the conversation. Messages live in mList, which the inner MyAdapter reads
 * directly, so each change to the list is followed by refreshList to redraw it and scroll to the
 * end. The screen runs in one of two modes chosen by mType: mode 0 shows the send bar, and any
 * other value shows only the assign action. A successful assignment switches the screen to mode 0
 * in place. Each server call checks connectivity first, enqueues a Retrofit request, and reports
 * errors as toasts.
 */
package gt.com.softlogic.sofchat.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent

import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.apis.MyAPI
import gt.com.softlogic.sofchat.apis.RetrofitClientInstance
import gt.com.softlogic.sofchat.global.doRetrofitNotSuccessful
import gt.com.softlogic.sofchat.global.hideProgressDialog
import gt.com.softlogic.sofchat.global.isInternetConnected
import gt.com.softlogic.sofchat.global.isMedia
import gt.com.softlogic.sofchat.global.openCamera
import gt.com.softlogic.sofchat.global.openGallery
import gt.com.softlogic.sofchat.global.parseErrorMessageFromErrorBody
import gt.com.softlogic.sofchat.global.shakeAnimation
import gt.com.softlogic.sofchat.global.showAlertDialog
import gt.com.softlogic.sofchat.global.showImage
import gt.com.softlogic.sofchat.global.showProgressDialog
import gt.com.softlogic.sofchat.global.showToast
import gt.com.softlogic.sofchat.models.ConversationModel
import gt.com.softlogic.sofchat.models.NewMessageModel
import gt.com.softlogic.sofchat.structures.ConversationInfo
import gt.com.softlogic.sofchat.structures.MessageInfo
import gt.com.softlogic.sofchat.structures.PusherInfo
import gt.com.softlogic.sofchat.structures.UserInfo

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.activity_detail.*
import kotlinx.android.synthetic.main.dialog_paylink.view.*
import kotlinx.serialization.json.Json

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opened with the EXTRA_TYPE and EXTRA_ID extras, which initView reads before anything else runs,
 * because the Pusher event name and the requests depend on the conversation id.
 */
class DetailActivity : BaseActivity() {

    /**
     * Conversation id from the EXTRA_ID extra, 0 when absent; it names the Pusher event and goes
     * with each request.
     */
    var mConversationId = 0
    /**
     * Tipification picked in the popup; 0 means none, in which case finalizing sends no
     * tipificacion_id.
     */
    private var mTipificationId = 0
    /**
     * Screen mode from EXTRA_TYPE: 0 means the conversation can be written to, any other value
     * means it must be assigned first.
     */
    var mType = 0

    /**
     * Values of the "type" field sent with a new message.
     */
    private val MESSAGE_TYPE_TEXT = "text"
    private val MESSAGE_TYPE_IMAGE = "image"


    /**
     * Message list in display order, read by the adapter by position, so it is changed on the UI
     * thread and then followed by refreshList.
     */
    var mList = mutableListOf<MessageInfo>()
    val mAdapter = MyAdapter()
    /**
     * Kept so that onDestroy can unbind the same listener instance that setupPusher bound.
     */
    private var mPusherListener: PrivateChannelEventListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        initView()
    }

    /**
     * Reads the extras first, since initialize and getConversationListTask both depend on mType
     * and mConversationId.
     */
    override fun initView() {
        mType = intent.getIntExtra("EXTRA_TYPE", 0)
        mConversationId = intent.getIntExtra("EXTRA_ID", 0)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter

        initialize()
        getConversationListTask()
    }

    /**
     * Sets up the controls for the current mType. After an assignment it is called again with
     * false, so the listener already bound for this conversation is not bound a second time.
     */
    fun initialize(reconnectPusher: Boolean = true) {
        txtTopTitle.text = if (mType == 0) getString(R.string.bottom_menu_1) else getString(R.string.bottom_menu_2)

        btnBack.setOnClickListener {
            activityFinish()
        }

        if (mType == 0) {
            txtAssignMe.visibility = View.GONE
            layoutSend.visibility = View.VISIBLE

            // The send button is enabled and tinted only while the input has text; typing "a"
            // enables it, and deleting back to empty disables it again.
            editMessage.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s!!.length > 0) {
                        btnSend.isEnabled = true
                        btnSend.imageTintList = ContextCompat.getColorStateList(this@DetailActivity, R.color.btn_send_enable_color)
                    } else {
                        btnSend.isEnabled = false
                        btnSend.imageTintList = ContextCompat.getColorStateList(this@DetailActivity, R.color.btn_send_disable_color)
                    }
                }
            })

            btnPlus.setOnClickListener {
                showOptionPopup()
            }

            btnSend.setOnClickListener {
                val text = editMessage.text.toString()
                // An empty input shakes the field instead of sending.
                if (text.isEmpty()) {
                    shakeAnimation(editMessage)
                } else {
                    sendMessageTask(MESSAGE_TYPE_TEXT, text)

                }
            }
        } else {
            // In the other mode there is no input, only the action that claims the conversation.
            txtAssignMe.visibility = View.VISIBLE
            layoutSend.visibility = View.GONE

            txtAssignMe.setOnClickListener {
                assignConversationTask()
            }
        }

        if (reconnectPusher) {
            setupPusher()
        }
    }

    private fun setupPusher() {
        // Listens on the shared channel for the event named after this conversation; also stores
        // the listener in mPusherListener so it can be unbound later.
        ApplicationClass.pusherChannel.bind("messagesupdate-$mConversationId", object : PrivateChannelEventListener {
            override fun onAuthenticationFailure(message: String?, e: Exception?) {
                println(message)
            }

            override fun onSubscriptionSucceeded(channelName: String?) {
                println(channelName)
            }

            override fun onEvent(event: PusherEvent?) {
                Log.v("PUSHER", event.toString())

                // Lenient parsing that skips unknown keys, so extra fields in the payload do not
                // stop decoding.
                val format = Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                }

                val model = format.decodeFromString(PusherInfo.serializer(), event!!.data)
                // Events without a message are ignored. A pushed message is appended as received;
                // isLastMessage is not recomputed for it as it is for loaded messages.
                if (model.message != null) {
                    // mList is bound and rebuilt on the UI thread, so the message is added there.
                    runOnUiThread {
                        mList.add(model.message!!)
                        refreshList()
                    }
                }
            }
        }.also { mPusherListener = it })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen stops listening to its conversation.
        mPusherListener?.let { ApplicationClass.pusherChannel.unbind("messagesupdate-$mConversationId", it) }
    }

    private fun refreshList() {
        // Posts to the UI thread so network callbacks can call it; an empty list shows a toast
        // instead of redrawing.
        runOnUiThread {
            if (mList.isEmpty()) {
                showToast(this, "No data")
            } else {
                mAdapter.notifyDataSetChanged()
                // Scrolls after a 100 ms delay so the new rows can be laid out first; with 5
                // messages it scrolls to position 4.
                recyclerView.postDelayed({
                    recyclerView.scrollToPosition(mList.size - 1)
                }, 100)
            }
        }
    }


    /**
     * Adds one item per tipification and uses its id as the menu item id, so the tapped item's id
     * is the chosen tipification.
     */
    private fun showTipificationPopup() {
        val dynamicPopUp = PopupMenu(this, btnPlus)
        for (info in ApplicationClass.mTipifications) {
            dynamicPopUp.menu.add(Menu.NONE, info.id, 1, info.name)
        }
        dynamicPopUp.setOnMenuItemClickListener {
            mTipificationId = it.itemId
            // Passes false so that finalizing does not show this popup again.
            finalizeConversationTask(false)
            true
        }
        dynamicPopUp.show()
    }

    /**
     * Combines the fixed menu items with one item per predefined reply in group groupDynamic, and
     * uses the reply's id as the item id so the else branch can look it up.
     */
    private fun showOptionPopup() {
        val dynamicPopUp = PopupMenu(this, btnPlus)
        dynamicPopUp.menuInflater.inflate(R.menu.menu_chat_option, dynamicPopUp.menu)
        for (info in ApplicationClass.mPredefined) {
            dynamicPopUp.menu.add(R.id.groupDynamic, info.id, 20, info.shortMessage)
        }
        dynamicPopUp.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.send_image -> {
                    openGallery(this)
                }

                R.id.take_photo -> {
                    openCamera(this)
                }

                R.id.finalize -> {
                    finalizeConversationTask(true)
                }

                R.id.pay_link -> {
                    payLink()
                }

                R.id.cancel -> {

                }

                else -> { // Other items are predefined
                    // If no reply matches, item is null and empty strings are sent.
                    val item = ApplicationClass.mPredefined.firstOrNull { predefinedInfo -> predefinedInfo.id == it.itemId }
                    // For a media reply, the file goes out as the message and the reply text as
                    // the caption.
                    if (isMedia(item?.file ?: "")) {
                        sendMessageTask(MESSAGE_TYPE_TEXT, item?.file ?: "", item?.message ?: "")
                    } else {
                        sendMessageTask(MESSAGE_TYPE_TEXT, item?.message ?: "")
                    }
                }
            }
            true
        }
        dynamicPopUp.show()
    }

    /**
     * Dialog with an amount field; its button sends the amount as typed and closes the dialog
     * without waiting for the request.
     */
    private fun payLink() {
        val view = View.inflate(this, R.layout.dialog_paylink, null)
        val dialog = AlertDialog.Builder(this).create()

        dialog.setView(view)
        dialog.setTitle(getString(R.string.pay_link))
        dialog.setCancelable(true)

        view.btnPaylink.setOnClickListener {
            val amount = view.editAmount.text.toString()
            transactionRequestTask(amount)

            dialog.dismiss()
        }

        dialog.show()
    }

    override fun activityFinish() = finish()


    /**
     * Android reports PERMISSION_GRANTED as 0 and PERMISSION_DENIED as -1, so the sum is 0 only
     * when every result was granted; for {0, -1} the sum is -1 and the toast is shown. An empty
     * result array also leads to the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var grantSum = 0

        for (grant in grantResults) {
            grantSum += grant
        }

        if (grantResults.isNotEmpty() && grantSum == 0) {
            openGallery(this)
        } else {
            showToast(this, getString(R.string.not_allowed_all_permissions))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For this request code, the URI of the picked image is carried in data.
        if (requestCode == 2003 && resultCode == RESULT_OK) {
            if (data == null) return
            try {
                val imageUri = data.data
                if (imageUri != null) {
                    val bitmap: Bitmap
                    // Before Android Q, MediaStore.getBitmap decodes the image; from Q on,
                    // ImageDecoder does.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                    } else {
                        val source = ImageDecoder.createSource(contentResolver, imageUri)
                        bitmap = ImageDecoder.decodeBitmap(source)
                    }

                    // The bitmap is re-encoded as JPEG at quality 100, then as Base64 with DEFAULT
                    // flags, which wraps lines, and the string is sent as an image message.
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    val byteArray = baos.toByteArray()
                    val base64String = Base64.encodeToString(byteArray, Base64.DEFAULT)

                    sendMessageTask(MESSAGE_TYPE_IMAGE, base64String)
                }
            } catch (exception: Exception) {
                // Decode and read errors are shown as a toast rather than thrown.
                exception.printStackTrace()
                showToast(this, exception.localizedMessage ?: getString(R.string.unexpected_server_error))
            }
        }

        // For this request code the image is read from the file at ApplicationClass.mFilePath, not
        // from data. If decodeFile returns null, nothing is sent.
        if (requestCode == 3003 && resultCode == RESULT_OK) {
            val bitmap = BitmapFactory.decodeFile(ApplicationClass.mFilePath) ?: return

            val baos = ByteArrayOutputStream()
            // This path recompresses at quality 70, lower than the picked-image path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val byteArray = baos.toByteArray()
            val imageString: String = Base64.encodeToString(byteArray, Base64.DEFAULT)

            sendMessageTask(MESSAGE_TYPE_IMAGE, imageString)
        }
    }


    /**
     * Posts one message to the conversation. The caption stays empty unless a predefined media
     * reply supplies one. While the request runs, the progress bar takes the place of the send
     * button.
     */
    private fun sendMessageTask(type: String, message: String, caption: String = "") {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }
        progressBar.visibility = View.VISIBLE
        btnSend.visibility = View.GONE

        // Field names as the server expects them.
        val params = HashMap<String, Any>()
        params["conversation_id"] = mConversationId
        params["caption"] = caption
        params["type"] = type
        params["message"] = message


        val api = RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
        api.sendMessage(params).enqueue(object : Callback<NewMessageModel> {
            override fun onResponse(call: Call<NewMessageModel>, response: Response<NewMessageModel>?) {
                // The progress bar is restored on every response; the input is cleared only once
                // the message is sent.
                progressBar.visibility = View.GONE
                btnSend.visibility = View.VISIBLE


                // Starts as the generic error and is cleared only on success, so a null or failed
                // response always ends in a toast.
                var errorMessage = getString(R.string.unexpected_server_error)

                if (response != null) {
                    if (response.isSuccessful) { // Message sent
                        editMessage.setText("")
                        errorMessage = ""
                    } else {
                        val body = response.errorBody()
                        if (body != null) {
                            errorMessage = parseErrorMessageFromErrorBody(body.string())
                        }
                    }
                }

                if (errorMessage.isNotEmpty()) {
                    showToast(this@DetailActivity, errorMessage)
                }
            }

            override fun onFailure(call: Call<NewMessageModel>, throwable: Throwable?) {
                hideProgressDialog(this@DetailActivity)
                // The progress bar and send button are restored here as well, so a failed send
                // does not leave sending blocked.
                progressBar.visibility = View.GONE
                btnSend.visibility = View.VISIBLE
                val failedMessage = throwable?.localizedMessage ?: getString(R.string.unexpected_server_error)
                showToast(this@DetailActivity, failedMessage)
            }
        })
    }


    /**
     * Loads the whole conversation and rebuilds mList from it. The blocking dialog appears only on
     * the first load, while the list is still empty.
     */
    private fun getConversationListTask() {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }

        if (mList.isEmpty())
            showProgressDialog(this)

        val api = RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
        api.getConversationDetail(mConversationId).enqueue(object : Callback<ConversationModel> {
            override fun onResponse(call: Call<ConversationModel>, response: Response<ConversationModel>?) {
                hideProgressDialog(this@DetailActivity)

                val tmpList = mutableListOf<MessageInfo>()
                var errorMessage = getString(R.string.unexpected_server_error)
                if (response != null) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            // An empty message list leaves errorMessage set, so a conversation
                            // with no messages gets the error toast and mList stays unchanged.
                            if (body.conversation.messages.size > 0) {
                                tmpList.addAll(body.conversation.messages)

                                errorMessage = ""
                            }
                        }

                        // On a successful response the title becomes the sender's name, replacing
                        // the mode title set in initialize.
                        txtTopTitle.text = body?.conversation?.sender_name
                    } else {
                        val body = response.errorBody()
                        if (body != null) {
                            errorMessage = parseErrorMessageFromErrorBody(body.string())
                        }
                    }
                }

                // This branch runs only when at least one message was read, so mList[0] exists.
                if (errorMessage.isEmpty()) {
                    mList.clear()
                    // The walk goes from the last message to the first, so an item is marked when
                    // the presence of its user differs from the item after it in display order.
                    // For [A with user, B without, C without] the walk is C, B, A: C and B stay
                    // false and A becomes true. C is then forced true, and reversing back gives A
                    // true, B false, C true.
                    tmpList.reverse()

                    // A message is marked as last when the sender side changes from the previous one
                    var lastItem: UserInfo? = null
                    for (item in tmpList) {
                        item.isLastMessage = (item.user == null && lastItem != null) || (item.user != null && lastItem == null)
                        lastItem = item.user

                        mList.add(item)
                    }
                    // The newest message always closes its group.
                    mList[0].isLastMessage = true

                    mList.reverse()
                } else {
                    showToast(this@DetailActivity, errorMessage)
                }

                // Runs after errors too; if the list is still empty, "No data" is also shown.
                refreshList()
            }

            override fun onFailure(call: Call<ConversationModel>, throwable: Throwable?) {
                hideProgressDialog(this@DetailActivity)
                val failedMessage = throwable?.localizedMessage ?: getString(R.string.unexpected_server_error)
                showToast(this@DetailActivity, failedMessage)
            }
        })
    }

    /**
     * Claims the conversation for ApplicationClass.myUid.
     */
    private fun assignConversationTask() {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }

        showProgressDialog(this)

        val params = HashMap<String, Any>()
        params["assignment_user_id"] = ApplicationClass.myUid

        val api = RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
        api.assignConversation(mConversationId, params).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>?) {
                hideProgressDialog(this@DetailActivity)

                var errorMessage = getString(R.string.unexpected_server_error)

                if (response != null) {
                    if (response.isSuccessful) {
                        // Only a non-null body counts as success; an empty successful body still
                        // shows the generic error.
                        if (response.body() != null) {
                            // The dialog's button switches to writing mode and rebuilds the
                            // controls without binding Pusher again.
                            showAlertDialog(this@DetailActivity, "Conversación asignada", "La conversación fue asignada"
                            ) { _, _ ->
                                mType = 0
                                initialize(false)
                            }

                            // Drops this conversation from the shared unassigned list so that
                            // other screens stop offering it.
                            val notAssignedList = ApplicationClass.mConversations.notAssignedList.filterNot { it.id == mConversationId }
                            ApplicationClass.mConversations.notAssignedList = notAssignedList as MutableList<ConversationInfo>

                            errorMessage = ""
                        }
                    } else {
                        val body = response.errorBody()
                        if (body != null) {
                            errorMessage = parseErrorMessageFromErrorBody(body.string())
                        }
                    }
                }

                if (errorMessage.isNotEmpty()) {
                    showToast(this@DetailActivity, errorMessage)
                }
            }

            override fun onFailure(call: Call<String>, throwable: Throwable?) {
                hideProgressDialog(this@DetailActivity)
                val failedMessage = throwable?.localizedMessage ?: getString(R.string.unexpected_server_error)
                showToast(this@DetailActivity, failedMessage)
            }
        })
    }


    /**
     * Asks the server for a payment link of the given amount for this conversation. The amount is
     * the raw text from the dialog, and success shows nothing here.
     */
    private fun transactionRequestTask(amount: String) {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }

        showProgressDialog(this)

        val params = HashMap<String, Any>()
        params["monto"] = amount
        params["id"] = mConversationId


        val api = RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
        api.transactionRequest(params).enqueue(object : Callback<NewMessageModel> {
            override fun onResponse(call: Call<NewMessageModel>, response: Response<NewMessageModel>?) {
                hideProgressDialog(this@DetailActivity)

                if (response?.isSuccessful != true) {
                    val errorMessage = doRetrofitNotSuccessful(response as Response<Any>)
                    showToast(this@DetailActivity, errorMessage)
                }
            }

            override fun onFailure(call: Call<NewMessageModel>, throwable: Throwable?) {
                hideProgressDialog(this@DetailActivity)
                val failedMessage = throwable?.localizedMessage ?: getString(R.string.unexpected_server_error)
                showToast(this@DetailActivity, failedMessage)
            }
        })
    }

    /**
     * With checkTipification true and at least one tipification available, only the popup is
     * shown; the popup calls back with false after storing the choice. Otherwise the conversation
     * is closed with the stored tipification, if any.
     */
    private fun finalizeConversationTask(checkTipification: Boolean) {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }

        if (checkTipification && ApplicationClass.mTipifications.size > 0) {
            showTipificationPopup()
            return
        }

        showProgressDialog(this)


        val params = HashMap<String, Any>()
        if (mTipificationId != 0) {
            params["tipificacion_id"] = mTipificationId
        }


        val api = RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
        api.finalizeConversation(mConversationId, params).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>?) {
                hideProgressDialog(this@DetailActivity)

                var errorMessage = getString(R.string.unexpected_server_error)

                if (response != null && response.isSuccessful) {
                    if (response.body() != null) {
                        // The dialog's button closes this screen.
                        showAlertDialog(this@DetailActivity, "Conversación finalizada", "La conversación fue finalizada"
                        ) { _, _ ->
                            this@DetailActivity.finish()
                        }

                        // Drops the conversation from the shared assigned list.
                        val assignedList = ApplicationClass.mConversations.assignedList.filterNot { it.id == mConversationId }
                        ApplicationClass.mConversations.assignedList = assignedList as MutableList<ConversationInfo>

                        errorMessage = ""
                    }

                    // Called on every successful response, even one with a null body.
                    ApplicationClass.getActivityListTask()
                } else {
                    errorMessage = doRetrofitNotSuccessful(response as Response<Any>)
                }

                if (errorMessage.isNotEmpty()) {
                    showToast(this@DetailActivity, errorMessage)
                }
            }

            override fun onFailure(call: Call<String>, throwable: Throwable?) {
                hideProgressDialog(this@DetailActivity)
                val failedMessage = throwable?.localizedMessage ?: getString(R.string.unexpected_server_error)
                showToast(this@DetailActivity, failedMessage)
            }
        })
    }


    /**
     * Reads mList directly, so after notifyDataSetChanged it shows the list's current contents.
     */
    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        override fun getItemCount() : Int {
            return mList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_detail_list, parent, false)
            return ViewHolder(view)
        }

        /**
         * Picks the side by fromMe: own messages on the right, others on the left. Media that is
         * not a PDF shows as an image, with the caption as text below it. A PDF shows as its
         * message text, and plain text shows the message followed by the caption.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mList[position]
            // A message counts as a PDF only by its ".pdf" ending.
            val isPDFFile = item.message.endsWith(".pdf")

            // All four views are hidden first, because a recycled holder may still show the views
            // of a previous row.
            holder.txtLeft.visibility = View.GONE
            holder.txtRight.visibility = View.GONE
            holder.cardViewLeft.visibility = View.GONE
            holder.cardViewRight.visibility = View.GONE


            if (item.fromMe) {
                if (isMedia(item.message)) { // A image message
                    var message = ""
                    if (!isPDFFile) { // Show image
                        holder.cardViewRight.visibility = View.VISIBLE
                        showImage(this@DetailActivity, holder.imgRight, item.message)
                    } else {
                        message = item.message
                    }
                    // A non-null caption is added after a line break; for an image with the
                    // caption "hi", the text below it is "\nhi".
                    item.caption?.let {
                        message += "\n${item.caption}" // Add message under image
                    }

                    // An image with no caption gets no text bubble.
                    if (message != "") {
                        holder.txtRight.visibility = View.VISIBLE
                        // The last message of a group gets the closing bubble background.
                        holder.txtRight.setBackgroundResource(if (!item.isLastMessage) R.drawable.ic_chat_right_bg_normal else R.drawable.ic_chat_right_bg_last)
                        holder.txtRight.text = message
                    }
                } else { // A text message
                    holder.txtRight.visibility = View.VISIBLE
                    holder.txtRight.setBackgroundResource(if (!item.isLastMessage) R.drawable.ic_chat_right_bg_normal else R.drawable.ic_chat_right_bg_last)

                    // Message "ok" with caption "see you" shows "ok\nsee you"; with a null caption
                    // it shows "ok".
                    val message = item.caption?.let { "\n${item.caption}" } ?: ""

                    holder.txtRight.text = "${item.message}$message"
                }
            } else {
                // Mirrors the right side, using the left views and backgrounds.
                if (isMedia(item.message)) { // A image message
                    var message = ""
                    if (!isPDFFile) { // Show image
                        holder.cardViewLeft.visibility = View.VISIBLE
                        showImage(this@DetailActivity, holder.imgLeft, item.message)
                    } else {
                        message = item.message
                    }
                    item.caption?.let {
                        message += "\n${item.caption}" // Add message under image
                    }

                    if (message != "") {
                        holder.txtLeft.visibility = View.VISIBLE
                        holder.txtLeft.setBackgroundResource(if (!item.isLastMessage) R.drawable.ic_chat_left_bg_normal else R.drawable.ic_chat_left_bg_last)
                        holder.txtLeft.text = message
                    }
                } else { // A text message
                    holder.txtLeft.visibility = View.VISIBLE
                    holder.txtLeft.setBackgroundResource(if (!item.isLastMessage) R.drawable.ic_chat_left_bg_normal else R.drawable.ic_chat_left_bg_last)

                    val message = item.caption?.let { "\n${item.caption}" } ?: ""

                    holder.txtLeft.text = "${item.message}$message"
                }
            }
        }

        /**
         * Looks up the row's views once per holder, so binding does not search the layout each
         * time.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtLeft: TextView = view.findViewById(R.id.txtLeft)
            val txtRight: TextView = view.findViewById(R.id.txtRight)

            val cardViewLeft: CardView = view.findViewById(R.id.cardViewLeft)
            val cardViewRight: CardView = view.findViewById(R.id.cardViewRight)

            val imgLeft: ImageView = view.findViewById(R.id.imgLeft)
            val imgRight: ImageView = view.findViewById(R.id.imgRight)
        }
    }
}
