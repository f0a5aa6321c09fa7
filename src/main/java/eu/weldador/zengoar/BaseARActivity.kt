/*
 * Base activity for AR screens. It keeps the screen on and starts the EasyAR engine with the given
 * key. It then places a GLView that fills the preview layout. It forwards onResume and onPause to
 * that view, and subclasses receive recognized target names through onImageRecognized.
 */
package eu.weldador.zengoar

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.easyar.Engine

import eu.weldador.zengoar.view.GLView

abstract class BaseARActivity: AppCompatActivity() {

    companion object {
        /**
         * Default pause after a recognition before another one can be reported.
         */
        private const val LOCK_TIME_MS = 2000L
    }

    /**
     * The view that this activity's tracking created.
     */
    var glView: GLView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Defaults are no files, asset storage and closing on recognition. If the engine fails to
     * start, an error toast is shown and no view is created, so glView stays null and the
     * lifecycle forwards do nothing.
     */
    fun initializeAndStartTracking(
        easyARKey: String,
        preview: FrameLayout,
        fileNames: List<String> = listOf(),
        targetType: ARProcessor.ImageTargetType = ARProcessor.ImageTargetType.Assets,
        closeOnRecognition: Boolean = true,
        lockTimeMs: Long = LOCK_TIME_MS
    ) {
        if (!Engine.initialize(this, easyARKey)) {
            Log.e("ARProcessor", "Initialization Failed.")
            Toast.makeText(this, Engine.errorMessage(), Toast.LENGTH_LONG).show()
            return
        }
        val view = GLView(this, fileNames, targetType, closeOnRecognition, lockTimeMs)
        glView = view
        preview.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Called on the UI thread with the target name, which is the file name as passed in fileNames.
     */
    abstract fun onImageRecognized(name: String)

    override fun onResume() {
        super.onResume()
        glView?.onResume()
    }

    override fun onPause() {
        // The view is paused before the activity's own onPause runs.
        glView?.onPause()
        super.onPause()
    }
}
