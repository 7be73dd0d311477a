package gt.com.softlogic.sofchat.structures

import com.google.gson.annotations.SerializedName

/**
 * Two mutable conversation lists, read from the "ASIGNADA" and "SIN_ASIGNAR" JSON keys and empty
 * by default.
 */
class ConversationsInfo {
    @SerializedName("ASIGNADA") var assignedList: MutableList<ConversationInfo> = arrayListOf()
    @SerializedName("SIN_ASIGNAR") var notAssignedList: MutableList<ConversationInfo> = arrayListOf()
}
