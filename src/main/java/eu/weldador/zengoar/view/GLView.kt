package eu.weldador.zengoar.view

import android.opengl.GLSurfaceView

import eu.weldador.zengoar.ARProcessor
import eu.weldador.zengoar.BaseARActivity

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GLES 2 surface that runs an ARProcessor: created and initialized on the first surface (a later
 * surface means a new GL context), started unless the view is paused, rendered each frame and
 * disposed when the view is detached.
 */
class GLView(
    private val activity: BaseARActivity,
    private val fileNames: List<String>,
    private val targetType: ARProcessor.ImageTargetType,
    private val closeOnRecognition: Boolean,
    private val lockTimeMs: Long
) : GLSurfaceView(activity), GLSurfaceView.Renderer {
    private var processor: ARProcessor? = null
    private var paused = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    init {
        setEGLContextClientVersion(2)
        setRenderer(this)
    }

    @Synchronized
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val current = processor
        if (current != null) {
            current.recreateContext()
            return
        }
        processor = ARProcessor(activity, fileNames, targetType, closeOnRecognition, lockTimeMs).also {
            it.initialize()
            if (!paused) it.start()
        }
    }

    @Synchronized
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    @Synchronized
    override fun onDrawFrame(gl: GL10?) {
        // The processor takes the screen's rotation in degrees.
        processor?.render(surfaceWidth, surfaceHeight, activity.windowManager.defaultDisplay.rotation * 90)
    }

    override fun onResume() {
        super.onResume()
        synchronized(this) {
            paused = false
            processor?.start()
        }
    }

    override fun onPause() {
        synchronized(this) {
            paused = true
            processor?.stop()
        }
        super.onPause()
    }

    override fun onDetachedFromWindow() {
        synchronized(this) {
            processor?.dispose()
            processor = null
        }
        super.onDetachedFromWindow()
    }
}
