/*
 * Lets Flutter open an external image-recognition activity and receive its result through the same
 * method channel. A "startARCamera" call stores its arguments in fields, then startCamera packs
 * them into a Bundle on an implicit intent launched for a result. On RESULT_OK, onActivityResult
 * sends the returned "name" back to Dart as "onImageRecognized"; any other result runs the
 * back-press handling. configureFlutterEngine must run first, because onActivityResult uses the
 * lateinit methodChannel. It also registers the platform view factory.
 */
package eu.weldador.magyar_szurkek_utja

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterMain

class MainActivity : FlutterActivity() {
    /**
     * Must match the channel name the Dart side opens, or its calls never reach this handler.
     */
    private val CHANNEL = "eu.weldador.magyar_szurkek_utja/camera"
    private lateinit var methodChannel: MethodChannel
    /**
     * These fields keep the last "startARCamera" arguments until startCamera copies them into the
     * intent.
     */
    private var params = ""
    private var imageSearch = ""
    private var allElements = 0
    private var discoveredElements = 0
    private var index = 0

    override fun onBackPressed() {
        super.onBackPressed()
        Log.wtf("ImageRecognizedScreen", "backButtonPressed")
    }

    override fun configureFlutterEngine(
        flutterEngine: FlutterEngine
    ) {
        Log.d("BaseARActivity", "configureFlutterEngine")
        FlutterMain.startInitialization(this)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "onImageRecognized" -> {
                    Log.wtf("ImageRecognizedScreen", "onImageRecognized")
                    result.success(null)
                }
                "backButtonPressed" -> {
                    Log.wtf("ImageRecognizedScreen", "backButtonPressed")
                    result.success(null)
                }
                "startARCamera" -> {
                    // Calling toString on a missing argument gives the text "null" rather than
                    // failing, so these two strings are never null.
                    params = call.argument<Any>("data").toString()
                    imageSearch = call.argument<Any>("imageSearch").toString()
                    // Missing integer arguments fall back to 0.
                    allElements = call.argument<Int>("allElements") ?: 0
                    discoveredElements = call.argument<Int>("discoveredElements") ?: 0
                    index = call.argument<Int>("index") ?: 0
                    // Dart gets success as soon as the activity is launched; the recognized name
                    // arrives later through invokeMethod in onActivityResult.
                    startCamera()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // Lets Dart embed NativeView by this view type string.
        flutterEngine
            .platformViewsController
            .registry
            .registerViewFactory("<platform-view-type>", NativeViewFactory())

        super.configureFlutterEngine(flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.wtf("", "onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        // 11 is the request code used by startCamera()
        if (requestCode == 11) {
            Log.wtf("", "onActivityResult requestCode: $requestCode, resultCode: $resultCode")
            if (resultCode == Activity.RESULT_OK) {
                // The returned bundle is read from the same "data" extra key that startCamera uses
                // for the outgoing bundle.
                val result = data!!.getBundleExtra("data")
                result?.getString("isSuccess")
                val name: String? = result?.getString("name")
                // If the bundle or its "name" key is absent, null is sent to Dart.
                methodChannel.invokeMethod("onImageRecognized", name)
            } else {
                Log.wtf(
                    "",
                    "onActivityResult else requestCode: $requestCode, resultCode: $resultCode"
                )
                // For example, a cancelled activity returns RESULT_CANCELED and lands here.
                onBackPressed()
            }
        } else {
            Log.wtf(
                "",
                "onActivityResult full else requestCode: $requestCode, resultCode: $resultCode"
            )
        }
    }

    private fun startCamera() {
        val imageIntent = Intent()
        // The custom action and text/plain type choose which activity handles the intent.
        imageIntent.action = "eu.weldador.magyar_szurkek_utja.data"
        val args = Bundle()
        args.putString("data", params)
        args.putString("imageSearch", imageSearch)
        args.putInt("allElements", allElements)
        args.putInt("discoveredElements", discoveredElements)
        args.putInt("index", index)
        imageIntent.putExtra("data", args)
        imageIntent.type = "text/plain"
        // If no activity resolves, nothing is launched and Dart is told nothing beyond the earlier
        // success.
        if (imageIntent.resolveActivity(packageManager) != null) {
            Log.wtf("", "SEND INTENT $imageSearch")
            // Request code 11 is the value onActivityResult checks for.
            startActivityForResult(imageIntent, 11)
        }
    }
}
