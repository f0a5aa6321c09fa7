/*
 * Checks MainActivity's side of the method channel and its platform view factory, with the binary
 * messenger playing Dart. reply sends one call and returns what the handler answered, relying on
 * that answer arriving before sendToPlatform returns; startARCamera from the test host opens the
 * AR screen's intent, and receiveResult plays that screen's answer back.
 */
package eu.weldador.magyar_szurkek_utja

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import eu.weldador.CHANNEL
import eu.weldador.magyar_szurkek_utja.easy_ar_android.StartARActivity
import eu.weldador.startARCamera
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh MainActivity.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = main.flutterEngine!!.dartExecutor.binaryMessenger
    private val views = main.flutterEngine!!.platformViewsController

    /** The reply Dart awaits for a call. */
    private fun reply(method: String, arguments: Any? = null): String? {
        var answer: String? = null
        // answer stays null when the handler replies later or through neither success nor
        // notImplemented.
        messenger.sendToPlatform(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }

    @Test
    fun startRegistersTheChannelHandlerAndTheViewFactory() {
        assertEquals("success null", reply("backButtonPressed"))
        assertEquals("success null", reply("onImageRecognized"))
        // A view comes back only if a factory for this type was registered at start.
        assertTrue(views.createForDart("<platform-view-type>", 1, null) != null)
    }

    @Test
    fun startARCameraStartsTheARScreenWithTheValues() {
        val intent = startARCamera(main, "[Treasure(id: 7)]", 5, 2, 1)
        assertEquals(StartARActivity::class.java.name, intent.resolveActivity(main.packageManager).className)
        // All values travel inside one bundle under the "data" extra.
        val data = intent.getBundleExtra("data")!!
        assertEquals("[Treasure(id: 7)]", data.getString("imageSearch"))
        assertEquals("", data.getString("data"))
        assertEquals(listOf(5, 2, 1), listOf("allElements", "discoveredElements", "index").map { data.getInt(it) })
        // A call carrying only imageSearch still answers success.
        assertEquals("success null", reply("startARCamera", mapOf("imageSearch" to "[]")))
        // A method the handler does not know answers not implemented.
        assertEquals("not implemented", reply("stopARCamera"))
    }

    @Test
    fun theARScreensResultReachesDart() {
        val received = mutableListOf<Pair<String, Any?>>()
        messenger.setDartHandler(CHANNEL) { call, _ -> received += call.method to call.arguments }
        val intent = startARCamera(main, "[]", 0, 0, 0)
        // The screen's answer: isSuccess "100" and the name of the recognized picture.
        val result = Intent().putExtra("data", Bundle().apply { putString("isSuccess", "100"); putString("name", "/img/kut.png") })
        // RESULT_OK forwards the name to Dart as onImageRecognized, and MainActivity stays open.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result)
        assertEquals(listOf("onImageRecognized" to "/img/kut.png"), received)
        assertFalse(main.isFinishing)

        // RESULT_CANCELED with no data sends nothing to Dart and finishes MainActivity.
        shadowOf(main).receiveResult(startARCamera(main, "[]", 0, 0, 0), Activity.RESULT_CANCELED, null)
        assertEquals(1, received.size)
        assertTrue(main.isFinishing)
    }

    @Test
    fun dartsViewOfTheRegisteredTypeIsTheWhiteTextView() {
        // The id passed here, 3, shows up in the view's text.
        val view = views.createForDart("<platform-view-type>", 3, mapOf("a" to 1))
        assertTrue(view is NativeView)
        val text = view!!.getView() as TextView
        assertEquals(Color.WHITE, (text.background as ColorDrawable).color)
        assertEquals(0f, text.textSize)
        assertEquals("Rendered on a native Android view (id: 3)", text.text.toString())
    }
}
