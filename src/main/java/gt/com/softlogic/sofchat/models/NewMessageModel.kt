package gt.com.softlogic.sofchat.models

import gt.com.softlogic.sofchat.structures.MessageInfo

/**
 * The message starts as a freshly constructed MessageInfo.
 */
class NewMessageModel {
    var message: MessageInfo = MessageInfo()
}
