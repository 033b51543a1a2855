/*
 * Launches MainActivity from the package's launcher intent, drains the main looper, and then
 * inspects the activity in one onActivity block. It collects every activity started for result and
 * expects SensorSalesmanActivity among them. It then reads the ViewPager's FragmentPagerAdapter to
 * check the three page fragments in order, and checks the bottom navigation titles. Selecting the
 * second navigation item and idling again must move the pager to page 1, which shows that the
 * navigation and the pager are linked.
 */
package com.sybedor.miravik

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.activities.SensorSalesmanActivity
import com.sybedor.miravik.fragments.menu.LiveFragment
import com.sybedor.miravik.fragments.menu.MoreFragment
import com.sybedor.miravik.fragments.menu.ScanFragmentNewCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.startedApp

/** The launcher intent opens MainActivity with its three tabs, as the app starts on a device. */
@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {

    @Test
    fun launcherOpensTheThreeTabsAndSendsANeverPairedUserToTheSensorPitch() {
        val app = startedApp()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                    .map { it.intent.component?.className ?: it.intent.toString() }.toList()
                // The printed list shows what was actually started when the assertion below fails.
                println("STARTED $started")
                assertTrue(started.contains(SensorSalesmanActivity::class.java.name))

                val pager = activity.findViewById<ViewPager>(R.id.viewPager)
                // The adapter is asked for each item by index from 0 to count minus 1, so the
                // check covers every page and their order.
                val pages = (0 until pager.adapter!!.count).map {
                    (pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(it).javaClass
                }
                assertEquals(listOf(ScanFragmentNewCamera::class.java, LiveFragment::class.java, MoreFragment::class.java), pages)

                val navigation = activity.findViewById<BottomNavigationView>(R.id.navigationView)
                assertEquals(listOf("Scan Tool", "Live", "More"), (0 until navigation.menu.size()).map { navigation.menu.getItem(it).title.toString() })
                // Selecting index 1, the "Live" item, must leave the pager on page 1 after the
                // looper runs the selection.
                navigation.selectedItemId = navigation.menu.getItem(1).itemId
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(1, pager.currentItem)
            }
        }
    }
}
