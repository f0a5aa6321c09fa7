/*
 * Supplies a TextView as the Android view that Flutter embeds. The view is built once in init and
 * returned by every getView call, and dispose releases nothing.
 */
package eu.weldador.magyar_szurkek_utja

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import io.flutter.plugin.platform.PlatformView

class NativeView(context: Context, id: Int, creationParams: Map<String?, Any?>?) :
    PlatformView {
    private val textView: TextView

    override fun getView(): View {
        return textView
    }

    override fun dispose() {}

    init {
        textView = TextView(context)
        textView.textSize = 0f
        textView.setBackgroundColor(Color.WHITE)
        textView.text = "Rendered on a native Android view (id: $id)"
    }
}
