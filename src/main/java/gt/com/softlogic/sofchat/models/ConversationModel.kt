package gt.com.softlogic.sofchat.models

import gt.com.softlogic.sofchat.structures.ConversationInfo
import gt.com.softlogic.sofchat.structures.ConversationsInfo

/**
 * Both parts start as empty instances rather than null.
 */
class ConversationModel {
    var conversation: ConversationInfo = ConversationInfo()
    var conversations: ConversationsInfo = ConversationsInfo()
}
