package gt.com.softlogic.sofchat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import gt.com.softlogic.sofchat.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The app's start, not a test: Robolectric plays Android, launching SplashActivity in the app of
 * the manifest, following each activity it starts and printing the screen. A person drives it on
 * standard input (see README.md): type <id> <text>, click <id or text>, item <title>, ok, cancel, back,
 * gallery <jpeg>, camera <jpeg>, quit.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private var toast: String? = null

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_MEDIA_IMAGES)
        stack.add(Robolectric.buildActivity(SplashActivity::class.java).setup())
        // Standard input is read aside, so that the main thread runs while the start waits;
        // its end is a quit
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(lines::put); lines.put("quit") }
        while (true) {
            settle()
            show()
            var line: String? = null
            while (line == null) {
                tick()
                line = lines.poll(20, TimeUnit.MILLISECONDS)
            }
            val words = line.trim().split(" ", limit = 3)
            val top = stack.last().get()
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            // A view that shows, named by its id or its text; a click goes to what listens for it
            fun view(key: String): View? = shown(dialog?.window?.decorView ?: top.window.decorView).firstOrNull {
                name(it) == key || (it is TextView && it.text.toString() == key)
            }
            when (words[0]) {
                // Typing takes down the field's error, as on a device
                "type" -> (view(words[1]) as EditText).apply { error = null }.setText(words.getOrElse(2) { "" })
                "click" -> generateSequence(view(words.drop(1).joinToString(" "))) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick()
                "item" -> ShadowPopupMenu.getLatestPopupMenu()?.let { popup ->
                    val menu = popup.menu
                    val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == words.drop(1).joinToString(" ") }
                    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
                    popup.dismiss()
                }
                "ok", "cancel" -> (dialog as AlertDialog).getButton(if (words[0] == "ok") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
                "back" -> top.onBackPressed()
                // The gallery's or the camera's part: the picked image, or the photo at the path asked for
                "gallery" -> {
                    val uri = Uri.parse("content://gallery/" + File(words[1]).name)
                    shadowOf(app.contentResolver).registerInputStream(uri, File(words[1]).inputStream())
                    shadowOf(top).receiveResult(shadowOf(top).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
                }
                "camera" -> {
                    File(words[1]).copyTo(File(ApplicationClass.mFilePath), true)
                    shadowOf(top).receiveResult(shadowOf(top).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
                }
                "quit" -> break
            }
        }
        runCatching { ApplicationClass.pusher.disconnect() }
    }

    private fun name(view: View) = if (view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null

    private fun shown(view: View): List<View> {
        // Only what shows on the screen: the pager's other pages lie outside it
        if (view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(Rect())) return emptyList()
        return listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { shown(view.getChildAt(it)) } else emptyList()
    }

    /** Runs the main thread for a moment, as a device does all the time: what is due, its clock going on. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Lets answers and socket events arrive, then follows the screens that were opened or closed. */
    private fun settle() {
        repeat(50) {
            tick()
            Thread.sleep(20)
        }
        while (true) {
            val top = stack.last()
            val intent = shadowOf(top.get()).peekNextStartedActivity()
            if (intent != null && intent.component?.packageName == "gt.com.softlogic.sofchat") {
                shadowOf(top.get()).nextStartedActivity
                if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                    stack.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
                    stack.clear()
                } else {
                    top.pause().stop()
                }
                stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
            } else if (top.get().isFinishing && stack.size > 1) {
                stack.removeLast().pause().stop().destroy()
                stack.last().restart().start().resume()
            } else {
                break
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun show() {
        val top = stack.last().get()
        println("==== ${top.javaClass.simpleName}${if (top.isFinishing) " (closed)" else ""}")
        print(top.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("-- dialog"); print(it.window!!.decorView) }
        ShadowPopupMenu.getLatestPopupMenu()?.let { popup ->
            if (shadowOf(popup).isShowing) println("-- menu: " + (0 until popup.menu.size()).joinToString(" | ") { popup.menu.getItem(it).title })
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("-- toast: $it") }
    }

    private fun print(view: View) {
        for (shown in shown(view)) {
            val name = name(shown)
            when {
                shown is TextView && (shown.text.isNotEmpty() || shown is EditText) -> println("  ${name ?: "text"}: ${shown.text}${shown.error?.let { " (error: $it)" } ?: ""}")
                shown is ImageView && name != null -> println("  [$name${if (shown.drawable != null) " shows a picture" else ""}]")
            }
        }
    }
}
