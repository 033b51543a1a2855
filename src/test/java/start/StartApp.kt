package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.ServerStandIn
import testing.startedApp

/**
 * The start command (README): the app from its launcher intent under Robolectric, with the server
 * stand-in, on the tab that -Dtab names (Scan Tool, Live or More; Scan Tool by default). Prints the
 * visible texts top to bottom and writes a PNG of the window to target/start/<tab>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    private fun visibleTexts(view: View, window: View, out: MutableList<Pair<Int, String>>) {
        // A hidden or zero-sized view is skipped together with its whole subtree, and so is one
        // that starts past the window's right or bottom edge or ends left of it.
        if (!view.isShown || view.width == 0 || view.height == 0) return
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        if (at[0] >= window.width || at[1] >= window.height || at[0] + view.width <= 0) return
        // The key sorts by row, then column: a text at x = 40, y = 300 gets 3000040, and the order
        // holds while x stays under 10000.
        if (view is TextView && view.text.isNotBlank()) out += at[1] * 10_000 + at[0] to view.text.toString()
        // Compose content does not appear as TextViews, so the unmerged semantics tree of a
        // Compose host is walked instead, where each text node reports its own text.
        if (view is RootForTest) composeTexts(view.semanticsOwner.unmergedRootSemanticsNode, window.height, out)
        if (view is ViewGroup) (0 until view.childCount).forEach { visibleTexts(view.getChildAt(it), window, out) }
    }

    private fun composeTexts(node: SemanticsNode, height: Int, out: MutableList<Pair<Int, String>>) {
        val bounds = node.boundsInWindow
        // Only the node's top is checked against the window height, and the node's list of texts
        // is joined with spaces.
        node.config.getOrNull(SemanticsProperties.Text)?.takeIf { bounds.top >= 0 && bounds.top < height }?.let {
            out += bounds.top.toInt() * 10_000 + bounds.left.toInt() to it.joinToString(" ").trim()
        }
        node.children.forEach { composeTexts(it, height, out) }
    }

    @Test
    fun start() {
        val tab = System.getProperty("tab", "Scan Tool")
        ServerStandIn().start() // the app's servers, for as long as this JVM runs
        val app = startedApp()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { main ->
                val navigation = main.findViewById<BottomNavigationView>(R.id.navigationView)
                val item = (0 until navigation.menu.size()).map { navigation.menu.getItem(it) }
                    .firstOrNull { it.title.toString().equals(tab, ignoreCase = true) }
                    ?: error("no tab named $tab")
                navigation.selectedItemId = item.itemId
                shadowOf(Looper.getMainLooper()).idle()
                val window = main.window.decorView
                val texts = ArrayList<Pair<Int, String>>()
                visibleTexts(window, window, texts)
                println("Screen (${item.title}):")
                texts.sortedBy { it.first }.forEach { println("  " + it.second) }
                val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                window.draw(Canvas(bitmap))
                // The name comes from the menu title, not the property, so Scan Tool becomes
                // target/start/Scan_Tool.png under the working directory.
                val png = File("target/start/${item.title.toString().replace(' ', '_')}.png").absoluteFile
                png.parentFile!!.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Window image: $png")
            }
        }
    }
}
