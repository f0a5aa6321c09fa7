/*
 * Helpers shared by the Robolectric tests: a loopback HTTP server for picture bytes, small
 * one-colour PNGs, a switch for the emulated device network, Picasso setup, a wait that drives the
 * main looper, and the Dart call that opens the AR screen. Tests set up Picasso and the network
 * before building screens, serve pictures before the app downloads them, and then use waitFor so
 * background threads and main-thread callbacks can meet.
 */
package eu.weldador

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import eu.weldador.magyar_szurkek_utja.MainActivity
import io.flutter.plugin.common.MethodCall
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The method channel name the tests use for calls from Dart and for calls Dart receives.
 */
const val CHANNEL = "eu.weldador.magyar_szurkek_utja/camera"

/** A picture server on loopback: GET of a served path answers its bytes, after its delay; else 404. */
class PictureServer : AutoCloseable {
    /**
     * Keyed by the request path alone, so a query string is ignored and serving a path again
     * replaces its bytes and delay; filled by serve and read on the server's threads.
     */
    private val pictures = HashMap<String, Pair<ByteArray, Long>>()
    /**
     * Port 0 takes any free port, and url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool gives each request its own thread, so a delayed picture does not hold up
        // the others.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val picture = pictures[exchange.requestURI.path]
            if (picture == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                // The delay comes before the headers, so a client sees nothing of the response
                // until it ends.
                Thread.sleep(picture.second)
                exchange.sendResponseHeaders(200, picture.first.size.toLong())
                exchange.responseBody.write(picture.first)
            }
            exchange.close()
        }
        start()
    }

    fun serve(path: String, bytes: ByteArray, delayMs: Long = 0): String {
        pictures[path] = bytes to delayMs
        return url(path)
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * stop(0) does not wait for exchanges still running.
     */
    override fun close() = server.stop(0)
}

/** A small PNG of one colour. */
fun png(rgb: Int): ByteArray {
    // 4 × 4 pixels; StartARActivityTest tells a served picture from the 64-pixel placeholder by
    // this width.
    val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** The device's network: a transport such as NetworkCapabilities.TRANSPORT_WIFI, or null for none. */
fun network(transport: Int?) {
    val manager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Every transport but cellular, null included, is reported as TYPE_WIFI; null changes only the
    // state to DISCONNECTED and the connected flag to false.
    val type = if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
    val state = if (transport == null) NetworkInfo.DetailedState.DISCONNECTED else NetworkInfo.DetailedState.CONNECTED
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0, true, transport != null))
    // With null no capabilities are set, and the disconnected network info alone reports no
    // network.
    if (transport != null) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}

/** The host's step that Android takes for the manifest's content provider. */
fun installPicasso() {
    // Creates the provider and runs its onCreate, as Android would at start.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
}

/** Runs the main looper, with the clock going on, until the condition holds, for at most five seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    // Each round moves Robolectric's main-looper clock 10 ms and runs what is due, then sleeps so
    // real threads such as the server and downloads can progress.
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    // A last idle runs what the final check posted before the condition is asserted one more time.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("condition not met in time", condition())
}

/** The Dart side sends "startARCamera"; the intent that MainActivity started for result comes back. */
fun startARCamera(main: MainActivity, treasures: String, all: Int, discovered: Int, index: Int): Intent {
    // The same keys MainActivityTest reads back from the intent's "data" bundle.
    val arguments = mapOf("data" to "", "imageSearch" to treasures, "allElements" to all,
        "discoveredElements" to discovered, "index" to index)
    main.flutterEngine!!.dartExecutor.binaryMessenger
        .sendToPlatform(CHANNEL, MethodCall("startARCamera", arguments)) { throw AssertionError("not implemented") }
    val started = shadowOf(main).nextStartedActivityForResult
    // 11 is the request code the AR screen is started with; a result must come back with it
    // through receiveResult.
    assertTrue(started.requestCode == 11)
    return started.intent
}

/**
 * One treasure in the text form the imageSearch argument carries; StartARActivityTest joins
 * several as "[a, b]".
 */
fun treasure(id: Int, title: String, url: String, discovered: Boolean, index: Int) =
    "Treasure(id: $id, title: $title, featuredImage: $url, isDiscovered: $discovered, index: $index)"
