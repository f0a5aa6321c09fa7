// Stand-in for the Flutter engine (a host program that can't be had here): no Dart VM runs; the
// Dart side is played by whoever holds the engine, through its binary messenger and its platform
// views controller.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
