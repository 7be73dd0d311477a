package gt.com.softlogic.sofchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import gt.com.softlogic.sofchat.activities.DetailActivity
import gt.com.softlogic.sofchat.activities.MainActivity
import gt.com.softlogic.sofchat.global.ParseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)

    /** The rows of list page 0 (assigned) or 1 (unassigned), as name | message | time | badge. */
    private fun MainActivity.rows(page: Int): List<String> {
        val list = page(page)
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // A hidden recycler counts as no rows, so waiting on a size also covers the empty state.
        if (recycler.visibility != View.VISIBLE) return emptyList()
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map { row ->
            listOf(R.id.txtName, R.id.txtMessage, R.id.txtTime, R.id.txtNewMessageCount).joinToString(" | ") {
                val view = row.findViewById<TextView>(it)
                if (view.visibility == View.VISIBLE) view.text else "-"
            }
        }
    }

    @Test
    fun bottomMenuSwitchesPagesAndBadgesFollowCounts() {
        val main = login()
        // The badges appear only after both lists have loaded, so the test waits for the second
        // one.
        waitUntil("badges") { main.text(R.id.txtBottomUnread2).visibility == View.VISIBLE }
        assertEquals("1", main.text(R.id.txtBottomUnread1).text)
        assertEquals("2", main.text(R.id.txtBottomUnread2).text)

        main.findViewById<View>(R.id.layoutBottomMenu3).performClick()
        // The third menu item selects pager index 2. The title and the selected color follow it,
        // and the previously selected item goes back to the normal color.
        assertEquals(2, main.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
        assertEquals(main.getString(R.string.bottom_menu_3), main.text(R.id.txtTopTitle).text)
        val selected = ContextCompat.getColor(main, R.color.bottom_menu_selected_color)
        assertEquals(selected, main.text(R.id.txtBottomMenu3).currentTextColor)
        assertEquals(ContextCompat.getColor(main, R.color.bottom_menu_normal_color), main.text(R.id.txtBottomMenu1).currentTextColor)
        main.findViewById<View>(R.id.layoutBottomMenu2).performClick()
        assertEquals(1, main.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
        assertEquals(main.getString(R.string.bottom_menu_2), main.text(R.id.txtTopTitle).text)
        assertEquals(selected, main.text(R.id.txtBottomMenu2).currentTextColor)
    }

    @Test
    fun backTwiceWithinThreeSecondsExits() {
        val main = login()
        main.onBackPressed()
        // The first back press only warns; the second one finishes the activity.
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun listsShowRowsAndOpenDetail() {
        // A customer message holding an image URL is previewed as "Image" in the list.
        backend.incoming("50255510002", null, "http://cdn.example/foto.jpg")
        val main = login()
        waitUntil("lists") { main.rows(1).size == 2 }
        val time = backend.conversations[0].messages.last().updated_at_time
        assertEquals(listOf("Carlos Pérez | El plan empresarial | $time | 1"), main.rows(0))
        assertEquals("María Gómez | Image | ${backend.conversations[1].messages.last().updated_at_time} | 2", main.rows(1)[0])

        main.findViewById<View>(R.id.layoutBottomMenu2).performClick()
        val list = main.page(1)
        list.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        // The intent carries the list's type and the conversation id of the tapped row.
        assertEquals(1, intent.getIntExtra("EXTRA_TYPE", -1))
        assertEquals(3, intent.getIntExtra("EXTRA_ID", -1))
    }

    @Test
    fun closedMainScreenStopsListening() {
        // Built without login, so both lists are empty; the page view is kept before destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = controller.get().page(0)
        controller.pause().stop().destroy()
        LocalBroadcastManager.getInstance(app()).sendBroadcast(Intent("BROADCAST_COUNT").putExtra("EXTRA_UNREAD_ASSIGNED", 5))
        LocalBroadcastManager.getInstance(app()).sendBroadcast(Intent("BROADCAST_LIST_REFRESH"))
        shadowOf(Looper.getMainLooper()).idle()
        // A refresh that still reached the page would show txtNoData for the empty list. Both
        // views staying GONE shows that the receivers were removed on destroy.
        assertEquals(View.GONE, controller.get().text(R.id.txtBottomUnread1).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.txtNoData).visibility)
    }

    @Test
    fun serverTimeIsReadAsUtc() {
        val zone = TimeZone.getDefault()
        // Guatemala is UTC-6, so 14:07:09Z becomes 08:07:09, printed day first with the
        // milliseconds dropped. The default zone is restored in finally so other tests are not
        // affected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Guatemala"))
        try {
            assertEquals("05/03/2021 08:07:09", ParseUtils.convertDateFormat("2021-03-05T14:07:09.123Z"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun emptyListShowsNoData() {
        val bruno = tokenOf("bruno@sofchat.test", "bruno123")
        // Another agent finalizes their assigned conversation, so their assigned list is empty
        // when they log in.
        assertEquals(200, call("DELETE", "api/conversations/4", bruno).first)
        val main = login("bruno@sofchat.test", "bruno123")
        val page = main.page(0)
        // The unassigned list serves as the sign that loading has finished before the empty state
        // of page 0 is checked.
        waitUntil("unassigned loaded") { main.rows(1).size == 2 }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.txtNoData).visibility)
        assertEquals(View.GONE, main.text(R.id.txtBottomUnread1).visibility)
    }

    @Test
    fun socketUpdatesMoveConversations() {
        val main = login()
        waitUntil("lists") { main.rows(1).size == 2 }
        // A second refresh of the lists; the sleep and idle let its answer arrive before the
        // counter is set up.
        ApplicationClass.getActivityListTask()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        var redraws = 0
        LocalBroadcastManager.getInstance(app()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { redraws++ }
        }, IntentFilter("BROADCAST_COUNT"))

        // State 3: a new customer waits for an agent, on top of the unassigned list
        backend.incoming("50255519999", "Pedro Ruiz", "Hola")
        // The lists change on the main thread only
        Thread.sleep(300)
        // Unchanged until the main looper runs.
        assertEquals(2, ApplicationClass.mConversations.notAssignedList.size)
        waitUntil("new unassigned") { main.rows(1).firstOrNull()?.startsWith("Pedro Ruiz | Hola") == true }
        // Each refresh of the lists left one listener, so the event redrew once
        assertEquals(1, redraws)
        // The unassigned badge counts the new customer too.
        assertEquals("3", main.text(R.id.txtBottomUnread2).text)

        // State 4 by another agent: gone from unassigned, not in mine
        val bruno = tokenOf("bruno@sofchat.test", "bruno123")
        // Assigned to another agent, the conversation leaves the unassigned list without joining
        // this user's list.
        call("PATCH", "api/conversations/2", bruno, "assignment_user_id=2")
        waitUntil("taken by another") { main.rows(1).size == 2 && main.rows(1).none { it.startsWith("María") } }
        assertEquals(1, main.rows(0).size)

        // State 4 for me: to the top of my list
        call("PATCH", "api/conversations/5", ApplicationClass.accessToken, "assignment_user_id=1")
        waitUntil("assigned to me") { main.rows(0).firstOrNull()?.startsWith("Pedro Ruiz") == true }
        assertEquals(listOf("Luis Ramírez"), main.rows(1).map { it.substringBefore(" |") })

        // An update of a conversation of mine moves it to the top
        backend.incoming("50255510001", null, "¿Sigue ahí?")
        waitUntil("moved to the top") { main.rows(0).firstOrNull()?.startsWith("Carlos Pérez | ¿Sigue ahí?") == true }

        // State 8: out of both lists
        call("DELETE", "api/conversations/1", ApplicationClass.accessToken)
        call("DELETE", "api/conversations/3", ApplicationClass.accessToken)
        // Finalizing both conversations leaves one assigned row and an empty unassigned list, and
        // the badge hides at zero.
        waitUntil("finalized") { main.rows(0).size == 1 && main.rows(1).isEmpty() }
        assertEquals(View.GONE, main.text(R.id.txtBottomUnread2).visibility)
    }
}
