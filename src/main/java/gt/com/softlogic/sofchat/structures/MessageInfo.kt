/*
 * Holds one chat message record read from or written to JSON with either Gson, through the
 * SerializedName keys, or kotlinx.serialization, through Serializable. Each property name equals
 * its key, so both libraries use the same JSON keys.
 */
package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Every property has an initializer, so a JSON object that lacks any of these keys still decodes,
 * and that field keeps its default.
 */
@Serializable
class MessageInfo {
    @SerializedName("id")
    var id = 0

    @SerializedName("message")
    var message: String = ""

    @SerializedName("caption")
    var caption: String? = null

    @SerializedName("last_message")
    var last_message: String = ""

    @SerializedName("sender_name")
    var sender_name: String? = null

    @SerializedName("phone")
    var phone: String? = null

    /**
     * Decoded as a nested JSON object, and stays null when the key is absent.
     */
    @SerializedName("user")
    var user: UserInfo? = null

    @SerializedName("isLastMessage")
    var isLastMessage = false

    @SerializedName("fromMe")
    var fromMe = false

    @SerializedName("number_new_messages")
    var number_new_messages = 0

    @SerializedName("state_conversations_id")
    var state_conversations_id = 0

    @SerializedName("conversation_id")
    var conversation_id = 0

    @SerializedName("user_wrote_id")
    var user_wrote_id: String? = null

    @SerializedName("created_at")
    var created_at: String = ""

    @SerializedName("updated_at")
    var updated_at: String = ""

    @SerializedName("updated_at_time")
    var updated_at_time: String = ""

    @SerializedName("humans_time")
    var humans_time: String = ""

    @SerializedName("name_user")
    var name_user: String = ""

    @SerializedName("assignment_user_id")
    var assignment_user_id: String? = null
}
