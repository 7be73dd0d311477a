package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class PusherInfo {
    @SerializedName("message")
    var message: MessageInfo? = null
    /**
     * Same MessageInfo type as message; stays null when the key is absent.
     */
    @SerializedName("conversation")
    var conversation: MessageInfo? = null
}
