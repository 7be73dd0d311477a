/*
 * Wraps a payload whose message and conversation keys both parse as MessageInfo, each staying null
 * when absent.
 */
package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Pairs a numeric id with a name, defaulting to zero and an empty string.
 */
@Serializable
class StateInfo {
    @SerializedName("id")
    var id = 0
    @SerializedName("name")
    var name = ""
}
