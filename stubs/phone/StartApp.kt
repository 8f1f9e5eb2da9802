/*
 * Stand-in for the phone: Robolectric starts WachatApplication and MainActivity from the manifest,
 * as Android does, with the backend replacement on its seed data. -Dlogin=<user> logs that user in
 * and -Dtab=<Offers|Contacts|Settings> then opens that tab. The app's log goes to target/app.log,
 * with the events the backend logged at its end, and the screen it shows to target/screen.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanvevo.wachat.MainActivity
import java.io.File
import java.io.PrintStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val log = PrintStream(File("target/app.log")).also { ShadowLog.stream = it }
    private val backend = Backend()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("login")?.let { user ->
            compose.onNode(hasSetTextAction() and hasText("Имя пользователя")).performTextInput(user)
            compose.onNodeWithText("Войти").performClick()
        }
        System.getProperty("tab")?.let { compose.onNodeWithText(it).performClick() }
        // Gives the app's requests to the backend time to come back.
        repeat(30) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        backend.events.forEach { log.println("Backend logged: $it") }
        backend.stop()
        log.close()
    }
}
