// Stand-in for Flutter's platform views (the Flutter engine is a host program that can't be had
// here): factories are registered by view type, and the Dart side's request creates a view of a
// registered type through its factory.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()

    /** Dart's request for a view of a type; null when no factory has that type. */
    fun createForDart(viewTypeId: String, viewId: Int, args: Any?): PlatformView? =
        registry.factories[viewTypeId]?.create(context, viewId, args)
}
