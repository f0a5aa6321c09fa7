// Stand-in for the registrant that the Flutter tool generates from the Dart app's plugins: the Dart
// app is not in this repo, so there are no plugins to register.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
