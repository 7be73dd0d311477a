/*
 * Holds one predefined message record parsed from JSON; any absent field keeps its zero or empty
 * default.
 */
package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class PredefinedInfo {
    @SerializedName("id")
    var id = 0
    @SerializedName("file")
    var file = ""
    @SerializedName("mensaje")
    var message = ""
    @SerializedName("mensaje_corto")
    var shortMessage = ""
}
