// Stand-in for the Flutter loader (the Flutter engine is a host program that can't be had here):
// there is no engine library to load.
package io.flutter.view

import android.content.Context

object FlutterMain {
    @JvmStatic
    fun startInitialization(applicationContext: Context) {}
}
