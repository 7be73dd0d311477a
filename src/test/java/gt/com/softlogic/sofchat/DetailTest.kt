package gt.com.softlogic.sofchat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gt.com.softlogic.sofchat.activities.DetailActivity
import gt.com.softlogic.sofchat.global.PaperUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DetailTest : AppTest() {

    /** From the start through login and the list (page 0 or 1) into the conversation's screen. */
    private fun open(page: Int, name: String): DetailActivity {
        val main = login()
        val list = main.page(page)
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Searches only the views the recycler has attached, so rows never laid out are not found.
        fun row() = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.txtName).text == name }
        // Lays out on every poll, because the recycler creates no child rows until it has a size,
        // and rows arrive after login.
        waitUntil("row of $name") { recycler.layout(0, 0, 1000, 4000); row() != null }
        row()!!.performClick()
        val detail = next(main, DetailActivity::class.java)
        waitUntil("messages") { detail.mList.isNotEmpty() }
        return detail
    }

    /** Each message as the screen shows it: side, then its text or [image]. */
    private fun DetailActivity.rows(): List<String> {
        val recycler = findViewById<RecyclerView>(R.id.recyclerView)
        // Measure spec 0 is UNSPECIFIED. The 40000 px height makes the recycler create a row for
        // every message, not only the first screenful.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 40000)
        // Keeps each of the four candidate views that is visible. The card views are not TextViews
        // and print as "[image]". A captioned picture from the agent gives "R:[image] R:\nPromo".
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map { row ->
            listOf("L" to R.id.cardViewLeft, "L" to R.id.txtLeft, "R" to R.id.cardViewRight, "R" to R.id.txtRight)
                .filter { row.findViewById<View>(it.second).visibility == View.VISIBLE }
                .joinToString(" ") { (side, id) -> side + ":" + ((row.findViewById<View>(id) as? TextView)?.text ?: "[image]") }
        }
    }

    private fun messages(id: Int) = backend.conversations.first { it.id == id }.messages

    private fun menu(detail: DetailActivity, title: String) {
        // Taps btnPlus only when no popup is showing. A second-level choice, such as a
        // tipification after "Finalizar", then uses the popup that the first choice opened.
        if (ShadowPopupMenu.getLatestPopupMenu() == null || !shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing) {
            detail.findViewById<View>(R.id.btnPlus).performClick()
        }
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        popup.dismiss()
        // The shadow's listener is called directly instead of a real tap on the item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun jpeg(): ByteArray {
        val bytes = ByteArrayOutputStream()
        // A real 4x4 JPEG made with desktop ImageIO, which is available because Robolectric runs
        // on the JVM. It stands for the bytes a gallery or camera would provide.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", bytes)
        return bytes.toByteArray()
    }

    @Test
    fun detailShowsConversation() {
        val detail = open(0, "Carlos Pérez")
        assertEquals("Carlos Pérez", detail.findViewById<TextView>(R.id.txtTopTitle).text)
        // The seeded history: the customer's messages on the left and the agent's on the right.
        assertEquals(listOf("L:Buenos días, quiero información de precios", "R:Con gusto, ¿qué producto le interesa?", "L:El plan empresarial"), detail.rows())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.layoutSend).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.txtAssignMe).visibility)
    }

    @Test
    fun lastMessageOfEachRunIsMarked() {
        // Builds the history customer, agent (sent by another agent), customer.
        backend.incoming("50255510003", null, "¿Me ayudan?")
        call("POST", "api/messages", tokenOf("bruno@sofchat.test", "bruno123"), "conversation_id=3&type=text&message=Claro&caption=")
        backend.incoming("50255510003", null, "Gracias")
        val detail = open(1, "Luis Ramírez")
        // A message is marked last when the next one is on the other side or when there is none.
        // Three customer messages, then one from the agent, then one from the customer give false,
        // false, true, true, true.
        assertEquals(listOf(false, false, true, true, true), detail.mList.map { it.isLastMessage })
        val recycler = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Called only for its layout, so that getChildAt finds the rows.
        detail.rows()
        // Compared by constantState, because getDrawable returns a new instance each time, but
        // instances of one resource share that state.
        fun background(row: Int, id: Int) = recycler.getChildAt(row).findViewById<View>(id).background.constantState
        assertEquals(ContextCompat.getDrawable(detail, R.drawable.ic_chat_left_bg_normal)!!.constantState, background(0, R.id.txtLeft))
        assertEquals(ContextCompat.getDrawable(detail, R.drawable.ic_chat_left_bg_last)!!.constantState, background(2, R.id.txtLeft))
        assertEquals(ContextCompat.getDrawable(detail, R.drawable.ic_chat_right_bg_last)!!.constantState, background(3, R.id.txtRight))
        // An unassigned conversation shows the assign button instead of the send bar.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.txtAssignMe).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.layoutSend).visibility)
    }

    @Test
    fun mediaMessagesShowPictureOrLinkWithCaption() {
        backend.incoming("50255510001", null, "http://127.0.0.1:1/foto.jpg")
        backend.incoming("50255510001", null, "http://127.0.0.1:1/factura.pdf")
        call("POST", "api/messages", tokenOf("ana@sofchat.test", "ana123"), "conversation_id=1&type=text&message=http://127.0.0.1:1/promo.png&caption=Promo")
        val detail = open(0, "Carlos Pérez")
        // A .jpg shows as a picture card, a .pdf as its link text, and the agent's captioned link
        // as a card with the caption on its own line.
        assertEquals(listOf("L:[image]", "L:http://127.0.0.1:1/factura.pdf", "R:[image] R:\nPromo"), detail.rows().takeLast(3))
    }

    @Test
    fun sendTextEnablesButtonShakesAndClears() {
        val detail = open(0, "Carlos Pérez")
        val edit = detail.findViewById<EditText>(R.id.editMessage)
        val send = detail.findViewById<ImageView>(R.id.btnSend)
        send.performClick()
        // Sending empty text only shakes the input.
        assertNotNull(edit.animation)
        edit.setText("Le envío la cotización")
        assertTrue(send.isEnabled)
        assertEquals(ContextCompat.getColorStateList(detail, R.color.btn_send_enable_color), send.imageTintList)
        send.performClick()
        waitUntil("message appended from the socket") { detail.rows().last() == "R:Le envío la cotización" }
        assertEquals("Le envío la cotización", messages(1).last().message)
        assertEquals("", edit.text.toString())
        assertFalse(send.isEnabled)
    }

    @Test
    fun customerMessageArrivesLive() {
        val detail = open(0, "Carlos Pérez")
        // A second screen for the same conversation, loaded and then destroyed, to check that a
        // destroyed screen stops taking live messages.
        val closed = Robolectric.buildActivity(DetailActivity::class.java, Intent(app(), DetailActivity::class.java).putExtra("EXTRA_ID", 1)).setup()
        waitUntil("second screen loaded") { closed.get().mList.size == 3 }
        closed.pause().stop().destroy()
        backend.incoming("50255510001", null, "¿Cuánto cuesta?")
        // The list changes on the main thread only
        Thread.sleep(300)
        // Still 3 because the main looper has not run yet.
        assertEquals(3, detail.mList.size)
        waitUntil("live message") { detail.rows().last() == "L:¿Cuánto cuesta?" }
        // The destroyed screen's list did not change, so its listener is gone.
        assertEquals(3, closed.get().mList.size)
    }

    @Test
    fun failedSendShowsWhyAndKeepsText() {
        val detail = open(0, "Carlos Pérez")
        val edit = detail.findViewById<EditText>(R.id.editMessage)
        val send = detail.findViewById<View>(R.id.btnSend)
        backend.conversations.removeAt(0)
        edit.setText("Hola")
        send.performClick()
        waitUntil("server's message") { ShadowToast.getTextOfLatestToast() == "No existe la conversación" }
        assertEquals("Hola", edit.text.toString())
        backend.stop()
        send.performClick()
        waitUntil("send button back after the failure") {
            send.visibility == View.VISIBLE && detail.findViewById<View>(R.id.progressBar).visibility == View.GONE
        }
    }

    @Test
    fun predefinedMessagesSendTextOrFileWithCaption() {
        val detail = open(0, "Carlos Pérez")
        menu(detail, "Saludo")
        // Three seeded messages plus the greeting.
        waitUntil("text sent") { messages(1).size == 4 }
        assertEquals("¡Hola! Gracias por escribirnos, ¿en qué podemos ayudarle?", messages(1).last().message)
        menu(detail, "Catálogo")
        waitUntil("file sent") { messages(1).size == 5 }
        assertEquals(System.getProperty("sofchat.backend") + "files/catalogo.pdf", messages(1).last().message)
        assertEquals("Le compartimos nuestro catálogo", messages(1).last().caption)
        waitUntil("shown") { detail.rows().last().startsWith("R:http") }
    }

    @Test
    fun galleryImageIsAskedForThenSent() {
        val detail = open(0, "Carlos Pérez")
        menu(detail, "Enviar imagen")
        val request = shadowOf(detail).lastRequestedPermission
        // Asked first: the only thing started is the permission request
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).nextStartedActivityForResult.intent.action)
        shadowOf(app()).grantPermissions(*request.requestedPermissions)
        // Robolectric does not deliver the result by itself, so it is passed in here. 0 is
        // PackageManager.PERMISSION_GRANTED.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(2003, pick.requestCode)
        // The gallery's part: the picked image's bytes behind a content URI
        val uri = Uri.parse("content://gallery/picked.jpg")
        // The app's contentResolver now returns the JPEG bytes for this URI.
        shadowOf(app().contentResolver).registerInputStream(uri, jpeg().inputStream())
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("image sent") { messages(1).size == 4 }
        assertTrue(messages(1).last().message.endsWith(".jpg"))
        waitUntil("picture shown") {
            detail.rows().last() == "R:[image]" &&
                detail.findViewById<RecyclerView>(R.id.recyclerView).let { it.getChildAt(it.childCount - 1) }
                    .findViewById<ImageView>(R.id.imgRight).drawable != null
        }
    }

    @Test
    fun cameraPhotoIsSent() {
        val detail = open(0, "Carlos Pérez")
        menu(detail, "Tomar foto")
        // No permission is asked first; the capture intent is the first thing started.
        val capture = shadowOf(detail).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera's part: the photo written where it was asked to
        File(ApplicationClass.mFilePath).writeBytes(jpeg())
        // Null data, as when a camera writes to EXTRA_OUTPUT.
        shadowOf(detail).receiveResult(capture.intent, Activity.RESULT_OK, null)
        waitUntil("photo sent") { messages(1).size == 4 }
        assertTrue(messages(1).last().message.endsWith(".jpg"))
        // The photo file is still there after the upload.
        assertTrue(File(ApplicationClass.mFilePath).length() > 0)
    }

    @Test
    fun assignMeSwitchesToSendMode() {
        val detail = open(1, "María Gómez")
        detail.findViewById<View>(R.id.txtAssignMe).performClick()
        waitUntil("alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(4, backend.conversations[1].state)
        assertEquals("1", backend.conversations[1].assignment_user_id)
        assertTrue(ApplicationClass.mConversations.notAssignedList.none { it.id == 2 })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("send mode") { detail.findViewById<View>(R.id.layoutSend).visibility == View.VISIBLE }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.txtAssignMe).visibility)
    }

    @Test
    fun finalizeAsksTipificationFirst() {
        val detail = open(0, "Carlos Pérez")
        menu(detail, "Finalizar")
        // "Finalizar" opens a second popup of tipifications. Picking one finalizes the
        // conversation (state 8) with that tipification's id.
        menu(detail, "Consulta resuelta")
        waitUntil("alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(8, backend.conversations[0].state)
        assertEquals("2", backend.conversations[0].tipificacion_id)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After OK the screen closes, and the refreshed lists no longer hold the conversation.
        waitUntil("closed") { detail.isFinishing }
        waitUntil("lists refreshed") { ApplicationClass.mConversations.assignedList.isEmpty() }
    }

    @Test
    fun finalizeWithoutTipificationsGoesAtOnce() {
        val detail = open(0, "Carlos Pérez")
        // Replaces the tipifications stored at login with an empty list, so "Finalizar" finalizes
        // at once without an id.
        PaperUtils.setTipifications(emptyList())
        menu(detail, "Finalizar")
        waitUntil("alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(8, backend.conversations[0].state)
        assertNull(backend.conversations[0].tipificacion_id)
    }

    @Test
    fun payLinkSendsAmountOrShowsServerError() {
        val detail = open(0, "Carlos Pérez")
        // Opens the pay link dialog, types the amount and taps the button. The dialog must close
        // at once, before the server answers.
        fun payLink(amount: String) {
            menu(detail, detail.getString(R.string.pay_link))
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editAmount).setText(amount)
            dialog.findViewById<View>(R.id.btnPaylink).performClick()
            assertFalse(dialog.isShowing)
        }
        payLink("abc")
        waitUntil("server's message") { ShadowToast.getTextOfLatestToast() == "El monto no es válido" }
        payLink("150")
        // A valid amount comes back as a link message with the amount shown to two decimals.
        waitUntil("link") { detail.rows().last().startsWith("R:Link de pago por Q 150.00: http") }
    }
}
