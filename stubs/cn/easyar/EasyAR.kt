// Stand-in for the EasyAR SDK (an AR engine and a camera device, which can't be had here): only the
// members that ARProcessor, BGRenderer and BaseARActivity call. Engine.initialize is the licence
// check and always refuses. Frames pass along the connections that the caller makes; the camera
// emits, while started, each picture that CameraDevice.show holds in front of it, as one row of gray
// pixels; the image tracker reports a loaded target as tracked in a frame whose picture has the
// same bytes as the target's image file.
package cn.easyar

import android.app.Activity
import android.app.ActivityThread
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object Engine {
    @JvmStatic
    fun initialize(activity: Activity, key: String): Boolean = false

    @JvmStatic
    fun errorMessage(): String = "EasyAR licence check failed: the key is not valid for this app"
}

object PixelFormat {
    const val Gray = 1
    const val RGB888 = 2
    const val RGBA8888 = 3
}

class Vec2I(x: Int, y: Int)

class Matrix44F(@JvmField val data: FloatArray)

class Buffer(private val bytes: ByteArray) {
    fun size(): Int = bytes.size
    fun copyToByteArray(dest: ByteArray) = bytes.copyInto(dest)
    fun dispose() {}
}

class Image(private val format: Int, private val width: Int, private val height: Int, internal val bytes: ByteArray) {
    fun format(): Int = format
    fun width(): Int = width
    fun height(): Int = height
    fun buffer(): Buffer = Buffer(bytes)
    fun dispose() {}
}

class CameraParameters(private val imageWidth: Int, private val imageHeight: Int) {
    /**
     * Column-major matrix that turns the image by screenRotation degrees and scales it so that it
     * covers a viewport of the given aspect (width over height).
     */
    fun imageProjection(viewportAspectRatio: Float, screenRotation: Int, combiningFlip: Boolean, manualHorizontalFlip: Boolean): Matrix44F {
        val radians = Math.toRadians(screenRotation.toDouble())
        val cos = Math.cos(radians).toFloat()
        val sin = Math.sin(radians).toFloat()
        val aspect = imageWidth.toFloat() / imageHeight
        val shownAspect = if (screenRotation % 180 == 0) aspect else 1 / aspect
        var scaleX = if (shownAspect > viewportAspectRatio) shownAspect / viewportAspectRatio else 1f
        val scaleY = if (shownAspect > viewportAspectRatio) 1f else viewportAspectRatio / shownAspect
        if (manualHorizontalFlip) scaleX = -scaleX
        return Matrix44F(floatArrayOf(
            scaleX * cos, scaleY * sin, 0f, 0f,
            -scaleX * sin, scaleY * cos, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        ))
    }

    fun dispose() {}
}

class InputFrame(private val index: Int, private val image: Image) {
    fun index(): Int = index
    fun image(): Image = image
    /**
     * The camera parameters here come only from the picture's width and height, whereas EasyAR's
     * come from the camera that took the frame.
     */
    fun cameraParameters() = CameraParameters(image.width(), image.height())
    fun dispose() {}
}

open class FrameFilterResult {
    fun dispose() {}
}

class OutputFrame(private val inputFrame: InputFrame, private val results: List<FrameFilterResult>) {
    fun inputFrame(): InputFrame = inputFrame
    fun results(): List<FrameFilterResult> = results
    fun dispose() {}
}

class FeedbackFrame(val inputFrame: InputFrame, val previousOutputFrame: OutputFrame?)

class Sink<T>(private val receive: (T) -> Unit) {
    internal fun handle(item: T) = receive(item)
}

class Source<T> {
    private var sink: Sink<T>? = null

    fun connect(sink: Sink<T>) {
        this.sink = sink
    }

    internal fun emit(item: T) {
        sink?.handle(item)
    }
}

class CameraDevice {
    private val source = Source<InputFrame>()
    private val frameIndex = AtomicInteger(0)
    @Volatile
    private var started = false

    /**
     * Opening always succeeds here, whatever the type; EasyAR returns false when no camera can be
     * opened.
     */
    fun openWithPreferredType(type: Int): Boolean {
        opened.add(this)
        return true
    }

    /**
     * The size, focus mode and buffer capacity are ignored in this stub, while EasyAR passes them
     * to the camera.
     */
    fun setSize(size: Vec2I) {}
    fun setFocusMode(focusMode: Int) {}
    fun setBufferCapacity(capacity: Int) {}
    fun inputFrameSource(): Source<InputFrame> = source

    fun start(): Boolean {
        started = true
        return true
    }

    fun stop() {
        started = false
    }

    fun dispose() {
        stop()
        opened.remove(this)
    }

    companion object {
        private val opened = CopyOnWriteArrayList<CameraDevice>()

        /** Holds a picture in front of the device: each started camera emits one frame of it. */
        @JvmStatic
        fun show(picture: ByteArray) {
            for (camera in opened) {
                if (camera.started) {
                    val image = Image(PixelFormat.Gray, picture.size, 1, picture)
                    camera.source.emit(InputFrame(camera.frameIndex.incrementAndGet(), image))
                }
            }
        }
    }
}

object CameraDeviceSelector {
    @JvmStatic
    fun createCameraDevice(preference: Int) = CameraDevice()
}

/** Lets one frame in, then the next only after a signal that the previous one went through. */
class InputFrameThrottler private constructor() {
    private val input = Sink<InputFrame> { pass(it) }
    private val output = Source<InputFrame>()
    private val signalInput = Sink<Unit> { signal() }
    private var ready = true
    private var pending: InputFrame? = null

    fun input() = input
    fun output() = output
    fun signalInput() = signalInput

    private fun pass(frame: InputFrame) {
        synchronized(this) {
            if (!ready) {
                pending = frame
                return
            }
            ready = false
        }
        output.emit(frame)
    }

    private fun signal() {
        val next = synchronized(this) {
            pending.also { pending = null; ready = it == null }
        }
        next?.let { output.emit(it) }
    }

    companion object {
        @JvmStatic
        fun create() = InputFrameThrottler()
    }
}

/** Sends each item that comes in to every output. */
open class Fork<T>(count: Int) {
    private val outputs = List(count) { Source<T>() }
    private val input = Sink<T> { item -> outputs.forEach { it.emit(item) } }

    fun input() = input
    fun output(index: Int) = outputs[index]
}

class InputFrameFork private constructor(count: Int) : Fork<InputFrame>(count) {
    companion object {
        @JvmStatic
        fun create(outputCount: Int) = InputFrameFork(outputCount)
    }
}

class OutputFrameFork private constructor(count: Int) : Fork<OutputFrame>(count) {
    companion object {
        @JvmStatic
        fun create(outputCount: Int) = OutputFrameFork(outputCount)
    }
}

class FeedbackFrameFork private constructor(count: Int) : Fork<FeedbackFrame>(count) {
    companion object {
        @JvmStatic
        fun create(outputCount: Int) = FeedbackFrameFork(outputCount)
    }
}

class InputFrameToOutputFrameAdapter private constructor() {
    private val output = Source<OutputFrame>()
    private val input = Sink<InputFrame> { output.emit(OutputFrame(it, emptyList())) }

    fun input() = input
    fun output() = output

    companion object {
        @JvmStatic
        fun create() = InputFrameToOutputFrameAdapter()
    }
}

/** Pairs each input frame with the last output frame that came back on the side input. */
class InputFrameToFeedbackFrameAdapter private constructor() {
    @Volatile
    private var previous: OutputFrame? = null
    private val output = Source<FeedbackFrame>()
    private val input = Sink<InputFrame> { output.emit(FeedbackFrame(it, previous)) }
    private val sideInput = Sink<OutputFrame> { previous = it }

    fun input() = input
    fun sideInput() = sideInput
    fun output() = output

    companion object {
        @JvmStatic
        fun create() = InputFrameToFeedbackFrameAdapter()
    }
}

/** Waits for a frame on every input, then sends the first input's frame with all their results. */
class OutputFrameJoin private constructor(count: Int) {
    private val received = arrayOfNulls<OutputFrame>(count)
    private val inputs = List(count) { index -> Sink<OutputFrame> { receive(index, it) } }
    private val output = Source<OutputFrame>()

    fun input(index: Int) = inputs[index]
    fun output() = output

    private fun receive(index: Int, frame: OutputFrame) {
        val joined = synchronized(this) {
            received[index] = frame
            if (received.any { it == null }) return
            val frames = received.map { it!! }
            received.fill(null)
            OutputFrame(frames[0].inputFrame(), frames.flatMap { it.results() })
        }
        output.emit(joined)
    }

    companion object {
        @JvmStatic
        fun create(inputCount: Int) = OutputFrameJoin(inputCount)
    }
}

/** Keeps the newest output frame for the renderer and signals that it is ready for the next. */
class OutputFrameBuffer private constructor() {
    @Volatile
    private var latest: OutputFrame? = null
    private val signalOutput = Source<Unit>()
    private val input = Sink<OutputFrame> {
        latest = it
        signalOutput.emit(Unit)
    }

    fun input() = input
    fun signalOutput() = signalOutput
    fun peek(): OutputFrame? = latest

    companion object {
        @JvmStatic
        fun create() = OutputFrameBuffer()
    }
}

class DelayedCallbackScheduler {
    private val callbacks = ConcurrentLinkedQueue<Runnable>()

    internal fun post(callback: Runnable) {
        callbacks.add(callback)
    }

    fun runOne(): Boolean {
        val callback = callbacks.poll() ?: return false
        callback.run()
        return true
    }

    fun dispose() {
        callbacks.clear()
    }
}

abstract class Target {
    abstract fun name(): String
    abstract fun runtimeID(): Int
}

class ImageTarget private constructor(private val name: String, internal val bytes: ByteArray) : Target() {
    private val runtimeID = nextRuntimeID.incrementAndGet()

    override fun name() = name
    override fun runtimeID() = runtimeID
    fun images(): List<Image> = listOf(Image(PixelFormat.Gray, bytes.size, 1, bytes))

    companion object {
        private val nextRuntimeID = AtomicInteger(0)

        /** storageType 0: the path as given; 1: a path in the app's assets. Null when unreadable. */
        @JvmStatic
        fun createFromImageFile(path: String, storageType: Int, name: String, uid: String, meta: String, scale: Float): ImageTarget? =
            try {
                val bytes = if (storageType == 1) {
                    ActivityThread.currentApplication().assets.open(path).use { it.readBytes() }
                } else {
                    File(path).readBytes()
                }
                ImageTarget(name, bytes)
            } catch (e: IOException) {
                null
            }
    }
}

class TargetInstance(private val status: Int, private val target: Target?) {
    fun status(): Int = status
    fun target(): Target? = target
}

class ImageTrackerResult(private val targetInstances: List<TargetInstance>) : FrameFilterResult() {
    fun targetInstances(): List<TargetInstance> = targetInstances
}

class ImageTracker private constructor() {
    private val targets = CopyOnWriteArrayList<ImageTarget>()
    private val output = Source<OutputFrame>()
    private val feedback = Sink<FeedbackFrame> { track(it.inputFrame) }
    @Volatile
    private var started = false
    private var simultaneousNum = 1

    fun loadTarget(target: Target, scheduler: DelayedCallbackScheduler, callback: (Target, Boolean) -> Unit) {
        if (target is ImageTarget) targets.add(target)
        scheduler.post { callback(target, target is ImageTarget) }
    }

    fun setSimultaneousNum(num: Int) {
        simultaneousNum = num
    }

    fun feedbackFrameSink() = feedback
    fun outputFrameSource() = output

    fun start(): Boolean {
        started = true
        return true
    }

    fun stop() {
        started = false
    }

    fun dispose() {
        stop()
        targets.clear()
    }

    /** A stopped tracker passes the frame on with no result. */
    private fun track(frame: InputFrame) {
        if (!started) {
            output.emit(OutputFrame(frame, emptyList()))
            return
        }
        val tracked = targets.filter { it.bytes.contentEquals(frame.image().bytes) }
            .take(simultaneousNum)
            .map { TargetInstance(TRACKED, it) }
        output.emit(OutputFrame(frame, listOf(ImageTrackerResult(tracked))))
    }

    companion object {
        private const val TRACKED = 3

        @JvmStatic
        fun createWithMode(trackMode: Int) = ImageTracker()
    }
}
