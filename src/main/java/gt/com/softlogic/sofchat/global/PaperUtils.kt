/*
 * Keeps the session's uid, email and access token and the predefined and tipification lists both
 * in ApplicationClass fields and in the default Paper book, so memory mirrors disk. loadSavedData
 * fills the fields from disk and should run before they are read; each setter updates the field
 * first and then the stored copy. The user name and OneSignal id live only on disk. The string
 * values go through helpers that print and swallow exceptions, so a failed read yields the default
 * and a failed write goes unnoticed.
 */
package gt.com.softlogic.sofchat.global

import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.structures.PredefinedInfo
import gt.com.softlogic.sofchat.structures.TipificationInfo
import io.paperdb.Paper

object PaperUtils {

    private const val PAPER_MY_UID = "PAPER_MY_UID"
    private const val PAPER_MY_EMAIL = "PAPER_MY_EMAIL"
    private const val PAPER_ACCESS_TOKEN = "PAPER_ACCESS_TOKEN"
    private const val PAPER_TIPIFICATIONS = "PAPER_TIPIFICATIONS"
    private const val PAPER_PREDEFINED = "PAPER_PREDEFINED"
    private const val PAPER_ONESIGNAL_ID = "PAPER_ONESIGNAL_ID"
    private const val PAPER_USER_NAME = "PAPER_USER_NAME"

    /**
     * A write error is printed and dropped, so the caller cannot tell that the value was not
     * stored.
     */
    private fun paperWrite(key: String, value: Any?) {
        try {
            Paper.book().write(key, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns defaultValue when the key is absent or the read throws; the default also fixes T,
     * e.g. "" yields a String.
     */
    private fun <T> paperRead(key: String, defaultValue: T): T {
        var resultValue: T = defaultValue
        try {
            resultValue = Paper.book().read(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return resultValue
    }

    /**
     * Blanks only uid, email and token; user name, OneSignal id and both lists stay stored.
     */
    fun clearSavedData() {
        ApplicationClass.myUid = ""
        ApplicationClass.myEmail = ""
        ApplicationClass.accessToken = ""
        paperWrite(PAPER_MY_UID, "")
        paperWrite(PAPER_MY_EMAIL, "")
        paperWrite(PAPER_ACCESS_TOKEN, "")
    }

    /**
     * Missing keys give "" for the strings and empty lists for the two collections.
     */
    fun loadSavedData() {
        ApplicationClass.myUid = paperRead(PAPER_MY_UID, "")
        ApplicationClass.myEmail = paperRead(PAPER_MY_EMAIL, "")
        ApplicationClass.accessToken = paperRead(PAPER_ACCESS_TOKEN, "")
        ApplicationClass.mPredefined = paperRead(PAPER_PREDEFINED, arrayListOf())
        ApplicationClass.mTipifications = paperRead(PAPER_TIPIFICATIONS, arrayListOf())
    }

    fun setMyId(uid: String) {
        ApplicationClass.myUid = uid
        paperWrite(PAPER_MY_UID, uid)
    }

    fun setPredefined(predefined: List<PredefinedInfo>) {
        ApplicationClass.mPredefined = predefined
        // This write bypasses paperWrite, so a Paper exception reaches the caller after
        // mPredefined has already changed.
        Paper.book().write(PAPER_PREDEFINED, predefined)
    }

    fun setTipifications(tipifications: List<TipificationInfo>) {
        ApplicationClass.mTipifications = tipifications
        // Same direct write as setPredefined; a failure here leaves memory and disk out of step.
        Paper.book().write(PAPER_TIPIFICATIONS, tipifications)
    }

    fun setMyEmail(email: String) {
        ApplicationClass.myEmail = email
        paperWrite(PAPER_MY_EMAIL, email)
    }

    fun setAccessToken(accessToken: String) {
        ApplicationClass.accessToken = accessToken
        paperWrite(PAPER_ACCESS_TOKEN, accessToken)
    }

    fun setUserName(name: String) {
        paperWrite(PAPER_USER_NAME, name)
    }

    fun getUserName(): String {
        return paperRead(PAPER_USER_NAME, "")
    }

    fun setOnesignal(onesignalId: String) {
        paperWrite(PAPER_ONESIGNAL_ID, onesignalId)
    }

    fun getOnesignal(): String {
        return paperRead(PAPER_ONESIGNAL_ID, "")
    }

    /**
     * Reads the disk copy, not ApplicationClass.myUid; the two match while the uid changes only
     * through setMyId, clearSavedData and loadSavedData.
     */
    fun getMyId(): String {
        return paperRead(PAPER_MY_UID, "")
    }
}
