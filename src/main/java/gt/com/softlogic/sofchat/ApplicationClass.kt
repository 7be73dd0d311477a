/*
 * Keeps the app-wide chat state in static fields and keeps it current from two sources: a REST
 * fetch of the conversation lists and events on a private Pusher channel. At startup the
 * application initialises Paper storage and OneSignal, then initialises Pusher if accessToken is
 * non-empty. A successful channel subscription triggers the REST fetch. The fetch replaces the
 * lists, binds a per-user event listener and broadcasts a refresh, and each later conversation
 * event edits the lists on the main thread and broadcasts again. The order matters: pusherChannel
 * must exist before the fetch response binds the user listener, and instance must be set before
 * any broadcast or toast.
 */
package gt.com.softlogic.sofchat

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.onesignal.OneSignal
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer

import gt.com.softlogic.sofchat.apis.MyAPI
import gt.com.softlogic.sofchat.apis.RetrofitClientInstance
import gt.com.softlogic.sofchat.global.PaperUtils
import gt.com.softlogic.sofchat.global.showToast
import gt.com.softlogic.sofchat.models.ConversationModel
import gt.com.softlogic.sofchat.structures.ConversationInfo
import gt.com.softlogic.sofchat.structures.ConversationsInfo
import gt.com.softlogic.sofchat.structures.PredefinedInfo
import gt.com.softlogic.sofchat.structures.PusherInfo
import gt.com.softlogic.sofchat.structures.TipificationInfo

import io.paperdb.Paper

import kotlinx.serialization.json.Json

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplicationClass : Application() {

    /**
     * Shared state lives in the companion, so activities and the callbacks below read and write
     * the same lists; no lock guards it, and bindUser's handler moves to the main thread before
     * touching the lists.
     */
    companion object {
        /**
         * Set in the init block, so it exists before onCreate; refreshUI and the failure toast
         * both depend on it.
         */
        lateinit var instance: ApplicationClass
        /**
         * Assigned only by initPusher; reading this or pusherChannel before initPusher has run
         * with a non-empty token throws UninitializedPropertyAccessException.
         */
        lateinit var pusher: Pusher
        lateinit var pusherChannel: PrivateChannel
        var mFilePath = ""
        var mConversations = ConversationsInfo()
        var mTipifications: List<TipificationInfo> = ArrayList()
        var mPredefined: List<PredefinedInfo> = ArrayList()
        var myUid = ""
        var myEmail = ""
        var accessToken = ""
        /**
         * Holds the listener bound by the last bindUser call so the next call can unbind that
         * exact object; null until the first bind.
         */
        private var mUserListener: PrivateChannelEventListener? = null

        /**
         * Sends two local broadcasts. For assigned items with unread counts 2, 0 and 5, the
         * assigned count is 2, because only items with unread messages count. The unassigned count
         * is the full size of notAssignedList, whatever each item's unread count.
         */
        private fun refreshUI() {
            val refreshIntent = Intent("BROADCAST_LIST_REFRESH")
            LocalBroadcastManager.getInstance(instance).sendBroadcast(refreshIntent)
            val countIntent = Intent("BROADCAST_COUNT")
            countIntent.putExtra("EXTRA_UNREAD_ASSIGNED",
                mConversations.assignedList.filter { it.number_new_messages > 0 }.size)
            countIntent.putExtra("EXTRA_UNREAD_UNASSIGNED", mConversations.notAssignedList.size)
            LocalBroadcastManager.getInstance(instance).sendBroadcast(countIntent)
        }

        fun getActivityListTask() {
            val call =
                RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java).getConversations()
            call.enqueue(object : Callback<ConversationModel> {
                override fun onFailure(call: Call<ConversationModel>?, throwable: Throwable?) {
                    // Falls back to the localized generic message when the throwable or its
                    // message is null.
                    showToast(instance, throwable?.localizedMessage ?: instance.getString(R.string.unexpected_server_error))
                }

                override fun onResponse(call: Call<ConversationModel>?, response: Response<ConversationModel>?) {
                    // A null or non-2xx response is dropped without a toast, and the current lists
                    // stay as they were.
                    if (response == null || !response.isSuccessful) {
                        return
                    }

                    // A null body also leaves state untouched; otherwise the whole
                    // ConversationsInfo is replaced, discarding edits that earlier events made to
                    // the old lists.
                    response.body()?.let { conversationModel ->
                        mConversations = conversationModel.conversations
                        // bindUser runs on every successful refresh and replaces the listener
                        // that an earlier refresh bound.
                        bindUser()
                        refreshUI()
                    }
                }
            })
        }

        /**
         * Does nothing while accessToken is empty, so it has to be called again once a token
         * exists.
         */
        fun initPusher() {
            if (accessToken.isEmpty()) {
                return
            }

            // Auth goes to the REST server. The setting sofchat.backend (see RetrofitClientInstance)
            // also points the socket at that server, one port above the REST one.
            val backend = System.getProperty("sofchat.backend")
            // Private channels need a server signature, so the authorizer posts to
            // broadcasting/auth under the REST base URL, carrying the bearer header set below.
            val authorizer = HttpAuthorizer(RetrofitClientInstance.BASE_URL + "broadcasting/auth")
            val authHeaders = HashMap<String?, String?>()
            authHeaders["Authorization"] = "Bearer $accessToken"
            authorizer.setHeaders(authHeaders)

            val options = PusherOptions().setUseTLS(true).setHost("socket.backend.example").setAuthorizer(authorizer)
            backend?.let { val uri = java.net.URI(it); options.setUseTLS(false).setHost(uri.host).setWsPort(uri.port + 1) }
            pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
            pusher.unsubscribe("private-sofchat")
            // Channel-level events and auth failures are only printed; the real work starts when
            // the subscription succeeds.
            pusherChannel = pusher.subscribePrivate("private-sofchat", object : PrivateChannelEventListener {
                override fun onEvent(event: PusherEvent?) {
                    println(event)
                }

                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    println(message)
                }

                override fun onSubscriptionSucceeded(channelName: String?) {
                    // This callback fires after subscribePrivate has returned, so pusherChannel is
                    // already assigned when the fetch response calls bindUser.
                    getActivityListTask()
                    println(channelName)
                }
            })

            // ConnectionState.ALL delivers every transition to this listener. Transitions and
            // errors are only printed, with no reconnect handling here.
            pusher.connect(object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                    println("State changed to " + change.currentState + " from " + change.previousState)
                }

                override fun onError(message: String?, code: String?, e: Exception?) {
                    println("There was a problem connecting!")
                    println(message)
                }
            }, ConnectionState.ALL)
        }

        /**
         * Binds the event named conversationupdate- plus myUid, for example conversationupdate-42
         * when myUid is 42; with an empty myUid the name is the bare prefix.
         */
        private fun bindUser() {
            mUserListener?.let { pusherChannel.unbind("conversationupdate-" + myUid, it) }
            pusherChannel.bind("conversationupdate-" + myUid, object : PrivateChannelEventListener {
                override fun onEvent(event: PusherEvent?) {
                    // The lists are shared with the UI thread, so the event is handled there.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Posting the same event runs onEvent again on the main thread, where the
                        // check passes and the body below executes.
                        Handler(Looper.getMainLooper()).post { onEvent(event) }
                        return
                    }
                    Log.v("PUSHER", event.toString())
                    // A new lenient decoder is built for each event and ignores fields PusherInfo
                    // lacks. A payload that still fails to decode throws out of onEvent, and a
                    // null event fails at the !!.
                    val json = Json { ignoreUnknownKeys = true; isLenient = true }
                    val pusherInfo = json.decodeFromString(PusherInfo.serializer(), event!!.data)
                    // An event without a conversation changes nothing and sends no broadcast.
                    pusherInfo.conversation?.let {

                        // Any other state id leaves both lists unchanged, but refreshUI still
                        // runs.
                        when (it.state_conversations_id) {
                            3 -> {
                                //sin asignar
                                mConversations.assignedList = mConversations.assignedList.filter { c -> c.id != it.id } as MutableList<ConversationInfo>
                                var foundItem = mConversations.notAssignedList.find { c -> c.id == it.id }
                                if (foundItem == null) {
                                    foundItem = ConversationInfo()
                                    foundItem.id = it.id
                                    foundItem.name = it.sender_name ?: (it.phone ?: "")
                                    foundItem.last_message = it.last_message
                                    foundItem.updated_at_time = it.updated_at_time
                                    foundItem.number_new_messages = it.number_new_messages
                                    mConversations.notAssignedList.add(0, foundItem)
                                } else {
                                    foundItem.last_message = it.last_message
                                    foundItem.updated_at_time = it.updated_at_time
                                    foundItem.number_new_messages = it.number_new_messages
                                }
                            }
                            4 -> {
                                //asignado
                                mConversations.notAssignedList = mConversations.notAssignedList.filter { c -> c.id != it.id } as MutableList<ConversationInfo>
                                var foundItem = mConversations.assignedList.find { c -> c.id == it.id }
                                if (foundItem == null) {
                                    // A newly assigned conversation is added only when its
                                    // assignment_user_id matches the id from PaperUtils. Any other
                                    // is simply gone, since it was already filtered out of
                                    // notAssignedList above.
                                    if (it.assignment_user_id == PaperUtils.getMyId()) {
                                        foundItem = ConversationInfo()
                                        foundItem.id = it.id
                                        foundItem.name = it.sender_name ?: (it.phone ?: "")
                                        foundItem.last_message = it.last_message
                                        foundItem.updated_at_time = it.updated_at_time
                                        foundItem.number_new_messages = it.number_new_messages
                                        mConversations.assignedList.add(0, foundItem)
                                    }
                                } else {
                                    foundItem.last_message = it.last_message
                                    foundItem.updated_at_time = it.updated_at_time
                                    foundItem.number_new_messages = it.number_new_messages
                                    // Removing and re-adding at index 0 keeps the most recently
                                    // updated assigned conversation first.
                                    mConversations.assignedList.remove(foundItem)
                                    mConversations.assignedList.add(0, foundItem)
                                }
                            }
                            8 -> {
                                //Terminado
                                mConversations.notAssignedList = mConversations.notAssignedList.filter { c -> c.id != it.id } as MutableList<ConversationInfo>
                                mConversations.assignedList = mConversations.assignedList.filter { c -> c.id != it.id } as MutableList<ConversationInfo>
                            }
                        }

                        refreshUI()
                    }
                }

                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    println(message)
                }

                override fun onSubscriptionSucceeded(channelName: String?) {
                    println(channelName)
                }
            }.also { mUserListener = it })
        }

        /**
         * Sends the stored OneSignal id to the backend. It is skipped when there is no access
         * token or no stored id, and the result is only printed.
         */
        fun setOneSignal() {
            if (accessToken.isEmpty()) {
                return
            }

            val id = PaperUtils.getOnesignal()
            if (id == "") {
                return
            }

            val parameters = HashMap<String, Any>()
            parameters["onesignalid"] = id
            val call =
                RetrofitClientInstance.retrofitInstance.create(MyAPI::class.java)
                    .onesignalToken(parameters)
            call.enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>?, t: Throwable?) {
                    print(t)
                }

                override fun onResponse(call: Call<String>?, response: Response<String>?) {
                    print(response)
                }
            })
        }
    }

    /**
     * Runs at construction, before onCreate, so the companion's instance is available as early as
     * possible.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        initialize()
    }

    /**
     * Paper.init must run before any Paper-backed read, so it precedes loadSavedData. initPusher
     * runs last and returns early if accessToken is still empty at that point.
     */
    private fun initialize() {
        //Iniciales de Paper DB
        Paper.init(this)
        PaperUtils.loadSavedData()

        // The first level is logcat output and the second is on-screen alerts, so this logs
        // verbosely and shows no alert dialogs.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)

        // Notifications that arrive while the app is in the foreground are not displayed, and the
        // device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        initPusher()
    }
}
