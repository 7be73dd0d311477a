/*
 * Holds a tipification's numeric id and name, which Gson reads from the JSON keys id and nombre.
 */
package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class TipificationInfo {
    @SerializedName("id")
    var id:Int=0

    @SerializedName("nombre")
    var name:String=""
}
