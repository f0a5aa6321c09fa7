/*
 * Builds an EasyAR camera pipeline that recognizes image targets and draws the live camera image
 * with OpenGL ES. initialize sends camera frames through a throttler into a fork. One branch turns
 * them directly into output frames. The other feeds the trackers as feedback frames. A join merges
 * both branches, and its result goes to a buffer that render peeks and back to the feedback
 * adapter's side input. On each frame, render runs queued callbacks, uploads new camera images and
 * scans the tracker results. When a target is tracked, onImageRecognized notifies the activity and
 * blocks further reports until lockTimeMs has passed. The expected order is initialize, start,
 * render per frame, stop, then dispose.
 */
package eu.weldador.zengoar

import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.easyar.CameraDevice
import cn.easyar.CameraDeviceSelector
import cn.easyar.DelayedCallbackScheduler
import cn.easyar.FeedbackFrameFork
import cn.easyar.ImageTarget
import cn.easyar.ImageTracker
import cn.easyar.ImageTrackerResult
import cn.easyar.InputFrameFork
import cn.easyar.InputFrameThrottler
import cn.easyar.InputFrameToFeedbackFrameAdapter
import cn.easyar.InputFrameToOutputFrameAdapter
import cn.easyar.OutputFrame
import cn.easyar.OutputFrameBuffer
import cn.easyar.OutputFrameFork
import cn.easyar.OutputFrameJoin
import cn.easyar.Target
import cn.easyar.Vec2I

import eu.weldador.zengoar.view.BGRenderer

import java.io.File
import java.nio.ByteBuffer

class ARProcessor(
    private val activity: BaseARActivity,
    private val fileNames: List<String>,
    private val targetType: ImageTargetType,
    private val closeOnRecognition: Boolean,
    private val lockTimeMs: Long
) {

    /**
     * Chooses whether file names resolve under the assets subfolder or the app's files directory.
     */
    enum class ImageTargetType {
        Assets,
        AppStorage
    }

    // EasyAR storage type: 1 = assets, 0 = app storage
    private var storageType: Int = when (targetType) {
        ImageTargetType.Assets -> 1
        ImageTargetType.AppStorage -> 0
    }

    private var camera: CameraDevice? = null
    private var throttler: InputFrameThrottler? = null
    private var inputFrameFork: InputFrameFork? = null
    private var join: OutputFrameJoin? = null
    private var oFrameBuffer: OutputFrameBuffer? = null
    private var bgRenderer: BGRenderer? = null
    private var i2OAdapter: InputFrameToOutputFrameAdapter? = null
    private var outputFrameFork: OutputFrameFork? = null
    /**
     * Holds the target-load callbacks until render drains them on the rendering thread; dispose
     * sets it to null, after which render returns at once.
     */
    private var scheduler: DelayedCallbackScheduler? = DelayedCallbackScheduler()
    private val trackers: ArrayList<ImageTracker> = ArrayList()
    /**
     * start sets this inside its tracker loop, so it becomes true only when at least one tracker
     * exists.
     */
    private var isRendering = false
    /**
     * Index of the last camera frame uploaded to bgRenderer; -1 makes the next peeked frame upload
     * regardless of its index.
     */
    private var previousInputFrameIndex: Int = -1
    private var i2FAdapter: InputFrameToFeedbackFrameAdapter? = null
    companion object {
        const val ASSETS_SUB_PATH = "image_targets"
    }

    /**
     * If the target cannot be created, the error is logged and the file is skipped, so the tracker
     * runs with fewer targets. Loading is asynchronous, and its log callback fires only when
     * render drains the scheduler.
     */
    private fun loadFromImage(tracker: ImageTracker, path: String, name: String) {
        val target = ImageTarget.createFromImageFile(path, storageType, name, "", "", 1.0f)
        if (target == null) {
            Log.e("ARProcessor", "target create failed or key is not correct")
            return
        }
        tracker.loadTarget(target, scheduler!!) { target: Target, status: Boolean ->
            val result = String.format("load target (%b): %s (%d)", status, target.name(), target.runtimeID())
            Log.i("ARProcessor", result)
        }
    }

    /**
     * Resetting the index makes the next render upload the current image into the new renderer,
     * even when the frame index has not changed.
     */
    fun recreateContext() {
        bgRenderer?.dispose()
        bgRenderer = null
        previousInputFrameIndex = -1
        bgRenderer = BGRenderer()
    }

    fun initialize() {
        recreateContext()
        camera = CameraDeviceSelector.createCameraDevice(0)
        throttler = InputFrameThrottler.create()
        // Output 0 is the rendering branch and output 1 is the tracking branch.
        inputFrameFork = InputFrameFork.create(2)
        // Join input 0 takes the pass-through frames and inputs 1 onward take the trackers, so a
        // size of 2 fits the single tracker built below.
        join = OutputFrameJoin.create(2)
        oFrameBuffer = OutputFrameBuffer.create()
        i2OAdapter = InputFrameToOutputFrameAdapter.create()
        i2FAdapter = InputFrameToFeedbackFrameAdapter.create()
        outputFrameFork = OutputFrameFork.create(2)
        // 1: back camera
        val status = camera!!.openWithPreferredType(1)
        camera?.setSize(Vec2I(1280, 720))
        // 2: continuous auto focus
        camera?.setFocusMode(2)
        camera?.setBufferCapacity(12)
        // If the camera fails to open, no tracker is created and nothing is connected, so
        // isRendering never becomes true and render draws nothing.
        if(!status)
            return

        // 1: ImageTrackerMode.PreferPerformance
        val tracker = ImageTracker.createWithMode(1)
        for (fileName in fileNames)
        {
            when (targetType) {
                ImageTargetType.Assets -> loadFromImage(tracker, "$ASSETS_SUB_PATH${File.separator}$fileName", fileName)
                ImageTargetType.AppStorage -> {
                    val storage = activity.filesDir.absolutePath
                    loadFromImage(tracker, storage + File.separator + fileName, fileName)
                }
            }
        }
        // Lets all loaded targets be tracked at the same moment.
        tracker.setSimultaneousNum(fileNames.size)
        trackers.add(tracker)
        // One fork output per tracker.
        feedbackFrameFork = FeedbackFrameFork.create(trackers.size)

        camera!!.inputFrameSource().connect(throttler!!.input())
        throttler!!.output().connect(inputFrameFork!!.input())
        inputFrameFork!!.output(0).connect(i2OAdapter!!.input())
        i2OAdapter!!.output().connect(join!!.input(0))
        inputFrameFork!!.output(1).connect(i2FAdapter!!.input())
        i2FAdapter!!.output().connect(feedbackFrameFork!!.input())

        // Tracker k uses fork output k-1 and join input k; with one tracker, that is fork output 0
        // and join input 1.
        var i = 0
        for (tracker in trackers) {
            feedbackFrameFork!!.output(i).connect(tracker.feedbackFrameSink())
            tracker.outputFrameSource().connect(join!!.input(++i))
        }

        join!!.output().connect(outputFrameFork!!.input())
        outputFrameFork!!.output(0).connect(oFrameBuffer!!.input())
        // Feeding the merged result back as the side input pairs each new feedback frame with the
        // latest output frame.
        outputFrameFork!!.output(1).connect(i2FAdapter!!.sideInput())
        // Closes the loop so the throttler paces camera frames by the output buffer's signal.
        oFrameBuffer!!.signalOutput().connect(throttler!!.signalInput())
    }

    /**
     * After this call, render returns early because scheduler and bgRenderer are null.
     */
    fun dispose() {
        for (tracker in trackers) {
            tracker.dispose()
        }
        trackers.clear()
        bgRenderer?.dispose()
        bgRenderer = null
        camera?.dispose()
        camera = null
        scheduler?.dispose()
        scheduler = null
    }

    /**
     * The result is the camera's start status ANDed with each tracker's start status.
     */
    fun start(): Boolean {
        var status = camera?.start() ?: false

        for (tracker in trackers) {
            status = status and tracker.start()
            isRendering = true
        }
        return status
    }

    fun stop() {
        isRendering = false
        camera?.stop()
        for (tracker in trackers) {
            tracker.stop()
        }
    }

    private var feedbackFrameFork : FeedbackFrameFork? = null
    private var trackingIsLocked = false

    fun render(width: Int, height: Int, screenRotation: Int) {
        if (!isRendering || scheduler == null || bgRenderer == null) {
            return
        }

        // Runs queued callbacks until runOne reports none are left.
        do {} while (scheduler!!.runOne())
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Null until the first frame arrives, which leaves only the cleared black screen.
        val oframe : OutputFrame? = oFrameBuffer!!.peek()
        if (oframe == null) {
            return
        }
        val frame = oframe.inputFrame()
        val cp = frame.cameraParameters()
        // The aspect ratio is width over height; for example, 1080 by 1920 gives 0.5625.
        val projectionMatrix = cp.imageProjection(width.toFloat() / height, screenRotation, true, false)
        val image = frame.image()
        try {
            // Copies the image to a byte array and uploads it only when a new camera frame has
            // arrived, so repeated peeks of the same frame just redraw.
            if (frame.index() != previousInputFrameIndex) {
                val buffer = image.buffer()
                try {
                    val data = ByteArray(buffer.size())
                    buffer.copyToByteArray(data)
                    bgRenderer!!.upload(image.format(), image.width(), image.height(), ByteBuffer.wrap(data))
                } finally {
                    buffer.dispose()
                }
                previousInputFrameIndex = frame.index()
            }
            bgRenderer!!.render(projectionMatrix)
            // While locked, results are not scanned, so no recognition is reported.
            if(!trackingIsLocked)
            {
                for(outputFrameResult in oframe.results()){
                    if (outputFrameResult is ImageTrackerResult)
                    {
                        for(targetInstance in outputFrameResult.targetInstances())
                        {
                            val status = targetInstance.status()
                            // The lock is checked again because onImageRecognized sets it inside
                            // this loop, so only the first tracked instance in a frame is
                            // reported.
                            if (status == 3 && !trackingIsLocked){ // 3: tracked
                                val target = targetInstance.target()
                                target?.let {
                                    (it as ImageTarget).images().forEach {
                                        it.dispose()
                                    }

                                    val targetName = target.name()
                                    onImageRecognized(targetName)
                                }
                            }
                        }
                        // Only ImageTrackerResult entries are disposed here.
                        outputFrameResult.dispose()
                    }
                }
            }
        } finally {
            // These run even if the upload or the result scan throws, so native frame objects are
            // released on every path after the peek.
            frame.dispose()
            oframe.dispose()
            cp.dispose()
            image.dispose()
        }
    }

    /**
     * The activity is called on the UI thread. With closeOnRecognition, the camera and trackers
     * stop and are disposed here, so later renders return early. The lock is cleared on the main
     * looper after lockTimeMs; for example, the default of 2000 gives a two-second pause between
     * reports.
     */
    private fun onImageRecognized(fileName: String) {
        trackingIsLocked = true
        activity.runOnUiThread {
            activity.onImageRecognized(fileName)
        }
        if (closeOnRecognition)
        {
            stop()
            dispose()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            trackingIsLocked = false
        }, lockTimeMs)
    }
}
