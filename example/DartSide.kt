// The Dart screen's part, played under Robolectric (see README, "Example"): Android starts
// MainActivity, "Dart" asks for the AR screen with the treasures given on the command line, and
// the example prints what a person would see there, up to the licence check.
package eu.weldador.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.weldador.CHANNEL
import eu.weldador.installPicasso
import eu.weldador.network
import eu.weldador.waitFor
import eu.weldador.magyar_szurkek_utja.MainActivity
import eu.weldador.magyar_szurkek_utja.easy_ar_android.R
import eu.weldador.magyar_szurkek_utja.easy_ar_android.StartARActivity
import io.flutter.plugin.common.MethodCall
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs as a JUnit test so Robolectric supplies the Android framework; it prints what it finds
 * rather than asserting, and only waitFor can fail, which is caught below.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    // Held here, since the logging system keeps its loggers only weakly.
    private val httpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { level = Level.WARNING }

    @Test
    fun run() {
        // Robolectric does not start the manifest's content provider, so Picasso is set up by hand
        // before any screen loads its card pictures.
        installPicasso()
        // On Wi-Fi the downloads start at once; FileManagerTest shows that no network or a mobile
        // one first reports a network error and waits.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // setup() takes the activity through create, start and resume, so its Flutter engine and
        // channel handler exist before the call below.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This messenger plays the Dart side in both directions: sendToPlatform makes a call as
        // Dart would, and setDartHandler catches what Android sends to Dart.
        val messenger = main.flutterEngine!!.dartExecutor.binaryMessenger
        val received = mutableListOf<String>()
        // Each call Android makes to Dart is kept as method(arguments) for the last line; the
        // reply argument is ignored.
        messenger.setDartHandler(CHANNEL) { call, _ -> received += "${call.method}(${call.arguments})" }

        // Integer.getInteger gives null when its system property is missing or not a number, so a
        // bare run passes nulls for the counts.
        val arguments = mapOf("data" to "", "imageSearch" to System.getProperty("treasures"),
            "allElements" to Integer.getInteger("allElements"), "discoveredElements" to Integer.getInteger("discoveredElements"),
            "index" to Integer.getInteger("index"))
        // The lambda runs only when no handler answers "startARCamera"; MainActivityTest expects
        // the answer "success null".
        messenger.sendToPlatform(CHANNEL, MethodCall("startARCamera", arguments)) { println("Dart: not implemented") }
        // nextStartedActivityForResult takes the intent MainActivity started for result; when
        // there is none, the returned Unit of println ends the test early.
        val intent = shadowOf(main).nextStartedActivityForResult?.intent ?: return println("No screen was started.")
        val screen = intent.resolveActivity(main.packageManager)
        println("MainActivity started ${screen.className}")
        // The screen class is found through the manifest, and the cast fails if that class is not
        // StartARActivity; a copy of the intent is passed.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(screen.className) as Class<Activity>, Intent(intent)).setup().get() as StartARActivity

        // The back button lives in the action bar's custom view; with 1 of 5 discovered,
        // StartARActivityTest expects the progress text "1 / 5".
        println("${activity.supportActionBar!!.customView.findViewById<TextView>(R.id.backButton).text}  |  " +
            "${activity.findViewById<TextView>(R.id.progressLabel).text} ${activity.findViewById<TextView>(R.id.progressText).text}")
        val list = activity.findViewById<RecyclerView>(R.id.quizList)
        val adapter = list.adapter!!
        // Each card is built and bound by hand with view type 0, so every treasure is printed even
        // when the list has not laid out all of its cards.
        for (position in 0 until adapter.itemCount) {
            val card = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
            // StartARActivityTest shows the indicator INVISIBLE for a treasure not yet discovered
            // and VISIBLE for one that is.
            val discovered = card.findViewById<View>(R.id.quizDiscoveredIndicator).visibility == View.VISIBLE
            println("Card ${position + 1}: ${card.findViewById<TextView>(R.id.quizTitle).text}${if (discovered) " (discovered)" else ""}")
        }

        // The camera is asked only after the downloads end; waitFor throws AssertionError after
        // five seconds, and catching it lets the walkthrough go on.
        try {
            waitFor { shadowOf(activity).lastRequestedPermission != null }
        } catch (e: AssertionError) {
            println("The downloads did not end, so the camera is not asked.")
        }
        // Saved paths follow the URL path, so /img/kut.png is saved as img/kut.png.
        activity.filesDir.walk().filter { it.isFile }.forEach { println("Saved ${it.relativeTo(activity.filesDir)} (${it.length()} bytes)") }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null) {
            println("The screen asks for ${request.requestedPermissions.joinToString()}; the person allows it.")
            // The grant goes into the shadow first so the screen's own permission check agrees
            // with the result passed next; Robolectric shows no system dialog.
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // StartARActivityTest expects this toast to be Engine.errorMessage().
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        println("Dart received: ${if (received.isEmpty()) "nothing" else received.joinToString()}")
    }
}
