/*
 * Tests editing the Live tab's gauge dashboard. select sets which PIDs are shown, both in
 * VehicleSettings and on each BDPid. openLiveTab launches MainActivity from the launcher intent,
 * switches to the second bottom-navigation item and hands the LiveFragment to the test body. The
 * tests send synthetic touch and drag events to the BDWidgetRecycler found by recyclerOf, advance
 * the main looper by fixed amounts, and check the edit mode, widget sizes and saved positions.
 */
package com.sybedor.miravik.fragments.menu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.recycler.BDWidgetRecycler
import com.sybedor.miravik.vehicle.VehicleSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import java.time.Duration
import com.sybedor.miravik.vehicle.BDPid
import com.sybedor.miravik.vehicle.VehicleManager
import org.junit.Test
import org.robolectric.shadows.DragEventBuilder
import android.view.DragEvent
import app.holder.WidgetHolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.idleUntil
import testing.startedApp

/** The Live tab: editing the gauge dashboard. */
@RunWith(AndroidJUnit4::class)
class LiveFragmentTest {

    /** The PID selection as PidSources leaves it. */
    private fun select(vararg ids: String) {
        // startedApp runs first so the settings and vehicle singletons exist. Every PID from
        // VehicleManager is then marked selected or not, so PIDs left out of ids are deselected.
        startedApp()
        VehicleSettings.getInstance().setSelectedPids(ids.toHashSet())
        for (pid in VehicleManager.getOrCreateInstance().allPids) (pid as BDPid).isSelected = pid.id in ids
    }

    /**
     * Looks only at the fragment view's direct children; single() throws if there is no
     * BDWidgetRecycler there or more than one.
     */
    private fun recyclerOf(live: LiveFragment) =
        (live.view as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }.filterIsInstance<BDWidgetRecycler>().single()

    /**
     * Sends one event at point (10, 10) in the view's coordinates, with the same down time and
     * event time. Callers space events apart by idling the looper between them.
     */
    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    /**
     * Selecting the menu item at index 1 shows the Live tab. The looper is idled after launch and
     * again after selecting, so the fragment is attached before single() looks for it.
     */
    private fun openLiveTab(block: (MainActivity, LiveFragment) -> Unit) {
        val app = startedApp()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val navigation = activity.findViewById<BottomNavigationView>(R.id.navigationView)
                navigation.selectedItemId = navigation.menu.getItem(1).itemId
                shadowOf(Looper.getMainLooper()).idle()
                val live = activity.supportFragmentManager.fragments.filterIsInstance<LiveFragment>().single()
                block(activity, live)
            }
        }
    }

    @Test
    fun longPressEditsTheDashboardDoubleTapResizesAWidgetAndBackEndsEditing() {
        select("BDPID010C")
        openLiveTab { activity, live ->
            val recycler = recyclerOf(live)
            // The wait ends once the recycler has its one widget, the only selected PID.
            idleUntil("the widget") { recycler.childCount == 1 }
            val pid = VehicleManager.getOrCreateInstance().getPidById("BDPID010C")
            // The size is read before any gesture, so the assertion after the double tap can show
            // it changed.
            val sizeBefore = pid.getDisplaySize(true)
            val item = recycler.getChildAt(0)
            // Touches go to the item's selection_handler if it has one, otherwise to the whole
            // item.
            val target = item.findViewById<View>(R.id.selection_handler) ?: item
            touch(target, MotionEvent.ACTION_DOWN)
            // The press is held 100 ms past the platform's long-press timeout, so the long press
            // fires before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
            touch(target, MotionEvent.ACTION_UP)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(recycler.isEditMode)

            // Down, up, down, up with 60 ms of looper time after each event make two quick taps,
            // which must change the widget's display size.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                touch(target, action)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            }
            assertNotEquals(sizeBefore, pid.getDisplaySize(true))

            // Back while editing must leave edit mode and must not finish the activity.
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(recycler.isEditMode)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun draggingAWidgetOntoAnotherSwapsThemAndSavesTheOrder() {
        // Three PIDs give three widgets: A, B and C in their starting order.
        select("BDPID0105", "BDPID010C", "BDPID010D")
        openLiveTab { _, live ->
            val recycler = recyclerOf(live)
            idleUntil("the widgets") { recycler.childCount == 3 }
            fun shown() = (0 until recycler.childCount).map { (recycler.findViewHolderForAdapterPosition(it) as WidgetHolder).widget.pidId }
            // Records the widgets' PID ids in adapter order before the drag.
            val (a, b, c) = shown()
            val aView = recycler.findViewHolderForAdapterPosition(0)!!.itemView
            val cView = recycler.findViewHolderForAdapterPosition(2)!!.itemView
            // a long press edits the dashboard, a second one picks A up
            repeat(2) {
                touch(aView, MotionEvent.ACTION_DOWN)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
                touch(aView, MotionEvent.ACTION_UP)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            }
            // the system's drag of A onto C, as the dashboard receives it
            val (ax, ay) = aView.x + aView.width / 2 to aView.y + aView.height / 2
            // The drag starts at A's centre; the location, drop and end events all carry C's
            // centre.
            val (cx, cy) = cView.x + cView.width / 2 to cView.y + cView.height / 2
            // Each event's local state is A's view holder, the widget being dragged, and 300 ms of
            // looper time follows each one.
            for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
                val started = action == DragEvent.ACTION_DRAG_STARTED
                recycler.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(if (started) ax else cx)
                    .setY(if (started) ay else cy).setLocalState(recycler.getChildViewHolder(aView)).build())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            }
            // A and C trade places and B stays in the middle.
            assertEquals(listOf(c, b, a), shown())
            // The positions saved on the PIDs must follow the new order, 0 to 2.
            assertEquals(listOf(0, 1, 2), shown().map { VehicleManager.getOrCreateInstance().getPidById(it).getPosition(true) })
        }
    }
}
