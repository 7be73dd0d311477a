package gt.com.softlogic.sofchat.models

import gt.com.softlogic.sofchat.structures.PredefinedInfo
import gt.com.softlogic.sofchat.structures.TipificationInfo

/**
 * Fields start as "" or empty lists, so none is null unless explicitly set.
 */
class AuthModel {
    var uid = ""
    var access_token = ""
    var name = ""
    var tipifications: List<TipificationInfo> = arrayListOf()
    var predefined: List<PredefinedInfo> = arrayListOf()
}
