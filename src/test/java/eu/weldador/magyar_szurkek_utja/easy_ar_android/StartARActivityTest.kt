/*
 * Drives the AR screen under Robolectric from MainActivity's channel call to recognition: pictures
 * come from a loopback PictureServer, and camera frames are fed with CameraDevice.show into a
 * GLView that runs the ARProcessor. Tests keep the screen's order: open waits for the list to
 * bind, the downloads end before the camera permission is asked, and track builds tracking only
 * after that request. Recognitions are counted from log lines, and each result is read from the
 * activity's result intent.
 */
package eu.weldador.magyar_szurkek_utja.easy_ar_android

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.easyar.CameraDevice
import cn.easyar.Engine
import eu.weldador.CHANNEL
import eu.weldador.PictureServer
import eu.weldador.installPicasso
import eu.weldador.network
import eu.weldador.png
import eu.weldador.startARCamera
import eu.weldador.treasure
import eu.weldador.waitFor
import eu.weldador.magyar_szurkek_utja.MainActivity
import eu.weldador.zengoar.ARProcessor
import eu.weldador.zengoar.view.GLView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartARActivityTest {
    private val server = PictureServer()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val kut = png(0x808080)
    /**
     * The third picture answers 300 ms late, so its card first shows the placeholder.
     */
    private val urls = listOf(server.serve("/img/kut.png", kut), server.serve("/img/hid.png", png(0x2050A0)),
        server.serve("/img/to.png", png(0xA02020), delayMs = 300))

    /**
     * Runs after the fields, so MainActivity is built before Picasso and Wi-Fi are set, but every
     * screen opens after them.
     */
    init {
        installPicasso()
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @After
    fun close() = server.close()

    /**
     * Holds the last intent started for the screen, so its result can be handed back to
     * MainActivity.
     */
    private lateinit var started: Intent

    private fun open(vararg treasures: String, index: Int = 0): StartARActivity {
        // allElements 5 and discoveredElements 1 make the progress text "1 / 5"; the idle lets the
        // list bind its cards.
        started = startARCamera(main, treasures.joinToString(", ", "[", "]"), 5, 1, index)
        return Robolectric.buildActivity(StartARActivity::class.java, Intent(started)).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun openAll(index: Int = 0) = open(treasure(7, "Kút", urls[0], false, 1),
        treasure(9, "Híd", urls[1], true, 2), treasure(4, "Tó", urls[2], false, 3), index = index)

    @Test
    fun theScreenShowsTheTreasures() {
        val activity = openAll(index = 2)
        val progress = activity.findViewById<TextView>(R.id.progressText)
        assertEquals("1 / 5", progress.text.toString())
        assertEquals(Color.WHITE, progress.currentTextColor)
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.progressLabel).currentTextColor)

        val list = activity.findViewById<RecyclerView>(R.id.quizList)
        assertEquals(2, (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        val card = list.findViewHolderForAdapterPosition(2)!!.itemView
        // A card is 70% of the list's inner width: a list 1000 px wide without padding gives 700.
        assertEquals(((list.width - list.paddingStart - list.paddingEnd) * 0.7f).toInt(), card.layoutParams.width)
        assertEquals("Tó", card.findViewById<TextView>(R.id.quizTitle).text.toString())
        // An undiscovered treasure keeps its indicator INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.quizDiscoveredIndicator).visibility)
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.quizDiscoveredIndicator).visibility)
        // The placeholder is 64 px wide, the served pictures 4 px; this one comes late.
        val image = card.findViewById<ImageView>(R.id.quizImage)
        assertEquals(64, (image.drawable as BitmapDrawable).bitmap.width)
        waitFor { (image.drawable as BitmapDrawable).bitmap.width == 4 }
        // A recycled card bound to a treasure without a picture shows the placeholder again.
        val adapter = TreasureHorizontalListAdapter(activity, activity.fileManager,
            listOf(Treasure(1, "A", urls[1], false, 1), Treasure(2, "B", null, false, 2)))
        val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }
        waitFor { (holder.featuredImage.drawable as? BitmapDrawable)?.bitmap?.width == 4 }
        // Binding the null-picture treasure to a holder that showed a picture must bring back the
        // 64-pixel placeholder.
        adapter.bindViewHolder(holder, 1)
        waitFor { (holder.featuredImage.drawable as? BitmapDrawable)?.bitmap?.width == 64 }

        activity.supportActionBar!!.customView.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun picturesAreDownloadedThenTheCameraIsAskedAndTheLicenceCheckRefuses() {
        val activity = openAll()
        // The permission request comes only after every download has ended.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        for (url in urls) {
            // server.url("") is the URL without a path, so the remainder is "/img/kut.png", and
            // File joins it under filesDir as img/kut.png.
            assertTrue(File(activity.filesDir, url.substringAfter(server.url(""))).exists())
        }
        assertEquals(kut.toList(), File(activity.filesDir, "img/kut.png").readBytes().toList())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(StartARActivity.RC_CAMERA_PERMISSION, request.requestCode)

        // A denial shows a dialog whose positive button asks again, producing a new request
        // object.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).lastRequestedPermission !== request)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The licence check fails under Robolectric, so the toast shows Engine.errorMessage() and
        // no GL view is added to gameCam.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Engine.errorMessage(), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.gameCam).childCount)
    }

    @Test
    fun aFailedDownloadStillAsksTheCameraAndCancellingTheDialogCloses() {
        // /img/ko.png is not served and answers 404, yet the camera is still asked once the report
        // with failures is logged.
        val activity = open(treasure(7, "Kút", urls[0], false, 1), treasure(8, "Kő", server.url("/img/ko.png"), false, 2))
        waitFor { ShadowLog.getLogsForTag("StartARActivity").any { it.msg.startsWith("filesDownloadCompletedWithFailures") } }
        waitFor { shadowOf(activity).lastRequestedPermission != null }

        // The negative button of the failure dialog finishes the screen.
        activity.onRequestFailure(StartARActivity.RC_CAMERA_PERMISSION)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    /** Tracking as BaseARActivity.initializeAndStartTracking starts it behind the licence check, with the values of StartARActivity.start. */
    private fun track(activity: StartARActivity, closeOnRecognition: Boolean = false,
                      fileNames: List<String> = urls.map { activity.fileManager.getFilePathFromUrl(it) },
                      targetType: ARProcessor.ImageTargetType = ARProcessor.ImageTargetType.AppStorage): GLView {
        // Tracking follows the download and the permission request, so it waits for that request
        // first.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        // A lock of 10000 ms after each recognition.
        val view = GLView(activity, fileNames, targetType, closeOnRecognition, 10000)
        activity.findViewById<FrameLayout>(R.id.gameCam).addView(view)
        // The surface callbacks are called on the test thread, with no real GL thread; 720 × 1280
        // is the surface size.
        view.onSurfaceCreated(null, null)
        view.onSurfaceChanged(null, 720, 1280)
        return view
    }

    /**
     * Counts log lines with the empty tag whose message is exactly "StartARActivity:
     * onImageRecognized".
     */
    private fun recognitions() = ShadowLog.getLogsForTag("").count { it.msg == "StartARActivity: onImageRecognized" }

    @Test
    fun aShownTreasureIsRecognizedAndItsNameReachesDart() {
        val received = mutableListOf<Pair<String, Any?>>()
        main.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler(CHANNEL) { call, _ -> received += call.method to call.arguments }
        val activity = openAll()
        val view = track(activity)
        // A black frame matches no treasure.
        CameraDevice.show(png(0x000000))
        view.onDrawFrame(null)
        assertEquals(0, recognitions())

        CameraDevice.show(kut)
        view.onDrawFrame(null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.quizEndPopup).visibility)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // For a target from app storage the name is the URL path, "/img/kut.png", and isSuccess is
        // "100".
        assertEquals("/img/kut.png", result.getBundleExtra("data")!!.getString("name"))
        assertEquals("100", result.getBundleExtra("data")!!.getString("isSuccess"))
        // Handing the result to MainActivity sends the name on to Dart.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result)
        assertEquals(listOf("onImageRecognized" to "/img/kut.png"), received)
    }

    @Test
    fun noRecognitionWhilePausedOrLockedNorAfterClosingOnAnAssetTarget() {
        val activity = openAll()
        val view = track(activity)
        // While paused the processor is stopped and frames are not recognized.
        view.onPause()
        CameraDevice.show(kut)
        view.onDrawFrame(null)
        assertEquals(0, recognitions())

        view.onResume()
        CameraDevice.show(kut)
        view.onDrawFrame(null)
        CameraDevice.show(kut)
        view.onDrawFrame(null)
        // Two frames after resuming give one recognition: the second falls within the 10-second
        // lock.
        assertEquals(1, recognitions())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Once the main-looper clock has passed the lock, a draw without a new frame recognizes
        // the last shown frame again.
        view.onDrawFrame(null)
        assertEquals(2, recognitions())

        view.onPause()
        // The first view is paused; the new one closes on recognition and reads its target from
        // the assets by bare name.
        val closing = track(activity, true, listOf("kut.png"), ARProcessor.ImageTargetType.Assets)
        val asset = activity.assets.open("image_targets/kut.png").readBytes()
        CameraDevice.show(asset)
        closing.onDrawFrame(null)
        assertEquals(3, recognitions())
        // An asset target reports its bare file name, not a path.
        assertEquals("kut.png", shadowOf(activity).resultIntent.getBundleExtra("data")!!.getString("name"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        CameraDevice.show(asset)
        closing.onDrawFrame(null)
        // After its first recognition a closing tracker recognizes nothing, even past the lock
        // time.
        assertEquals(3, recognitions())
    }
}
