/*
 * The start command (README): mvn -q test -Dtest=StartApp. Not a test: the normal run leaves it out.
 * Robolectric creates the real App from the manifest, and App.onCreate asks for ButtonService, which
 * is created and started here. Then ButtonActivity opens, the rows of its settings screen are
 * printed (title | summary) and the screen is drawn to <build dir>/start-screen.png.
 */
package start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.welviro.buttons.activity.ButtonActivity
import com.welviro.buttons.buttons.ButtonService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val asked = shadowOf(app).nextStartedService
        println("service asked for by the app: ${asked?.component?.className}")
        val service = Robolectric.buildService(ButtonService::class.java, asked ?: Intent(app, ButtonService::class.java))
            .create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        println("service running: ${service.javaClass.name}")

        val activity = Robolectric.buildActivity(ButtonActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("activity: ${activity.javaClass.name}")
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().first()
        printRows(fragment.preferenceScreen, "  ")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("buildDir", "target"), "start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png (${root.width}x${root.height})")
    }

    private fun printRows(group: PreferenceGroup, indent: String) {
        for (i in 0 until group.preferenceCount) {
            val row = group.getPreference(i)
            if (!row.isVisible) continue
            println("$indent${row.title} | ${row.summary ?: ""}")
            if (row is PreferenceGroup) printRows(row, "$indent  ")
        }
    }
}
