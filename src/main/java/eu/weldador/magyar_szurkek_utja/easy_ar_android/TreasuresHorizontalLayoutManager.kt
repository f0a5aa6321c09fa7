/*
 * Lays out RecyclerView children like a LinearLayoutManager, but sizes each child to 70% of the
 * space available along the scroll axis. Every path through which RecyclerView obtains layout
 * params goes through scaledLayoutParams, so children get the same size whether or not they bring
 * their own params. The available space is the manager's own size minus padding, read when the
 * params are generated.
 */
package eu.weldador.magyar_szurkek_utja.easy_ar_android

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TreasuresHorizontalLayoutManager : LinearLayoutManager {
    /**
     * Example: a 1000 px wide horizontal list with 40 px padding on each side gives (1000 - 80) *
     * 0.7 = 644 px per child.
     */
    private val ratio: Float = 0.7f

    @JvmOverloads
    constructor(
        context: Context?,
        orientation: Int = LinearLayoutManager.VERTICAL,
        reverseLayout: Boolean = false
    ) : super(context, orientation, reverseLayout)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val defaultLayoutParams = super.generateDefaultLayoutParams()
        return scaledLayoutParams(defaultLayoutParams)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
        val layoutParams = super.generateLayoutParams(lp)
        return scaledLayoutParams(layoutParams)
    }

    override fun generateLayoutParams(c: Context?, attrs: AttributeSet?): RecyclerView.LayoutParams {
        val layoutParams = super.generateLayoutParams(c, attrs)
        return scaledLayoutParams(layoutParams)
    }

    /**
     * Only the main-axis size is replaced. The cross-axis size keeps whatever the superclass
     * produced.
     */
    private fun scaledLayoutParams(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        when (orientation) {
            LinearLayoutManager.HORIZONTAL -> {
                layoutParams.width = (horizontalSpace * ratio).toInt()
            }
            LinearLayoutManager.VERTICAL -> {
                layoutParams.height = (verticalSpace * ratio).toInt()
            }
        }
        return layoutParams
    }

    private val horizontalSpace: Int
        get() = width - paddingStart - paddingEnd

    private val verticalSpace: Int
        get() = height - paddingTop - paddingBottom
}
