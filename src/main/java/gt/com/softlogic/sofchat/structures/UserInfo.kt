/*
 * Holds a user's id and name; Gson fills them from the JSON keys usuarioid and nombre, and keeps
 * the defaults when a key is absent.
 */
package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class UserInfo {

    @SerializedName("usuarioid")
    var usuarioid:Int=0

    @SerializedName("nombre")
    var nombre:String=""

}
