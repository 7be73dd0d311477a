/*
 * A conversation's summary fields and its messages; SerializedName ties each field to its Gson
 * JSON key, Serializable marks it for kotlinx.serialization, and every field defaults to 0, "" or
 * an empty list.
 */
package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class ConversationInfo {
    @SerializedName("id") var id: Int = 0
    @SerializedName("updated_at_time") var updated_at_time: String = ""
    @SerializedName("name") var name: String = ""
    @SerializedName("number_new_messages") var number_new_messages: Int = 0
    @SerializedName("last_message") var last_message: String = ""
    @SerializedName("messages") var messages: List<MessageInfo> = arrayListOf()
    @SerializedName("sender_name") var sender_name: String = ""
}
