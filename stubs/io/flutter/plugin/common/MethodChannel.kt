// Stand-in for Flutter's method channels (the Flutter engine is a host program that can't be had
// here): calls go both ways as objects, with no encoding, between the platform's channel handlers
// and the Dart side, which the example and the tests play.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** Dart's reply to one call; a caller that only waits for the call to end keeps success empty. */
    fun interface Result {
        fun success(result: Any?) {}
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setPlatformHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.sendToDart(name, MethodCall(method, arguments))
}

class BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** The Dart side listens on a channel. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** A call from Dart; with no platform handler on the channel it is not implemented. */
    fun sendToPlatform(channel: String, call: MethodCall, result: MethodChannel.Result) {
        platformHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun sendToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.onMethodCall(call) {}
    }
}

/** Values pass as objects here, so the codec has nothing to encode. */
class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
