package eu.weldador.magyar_szurkek_utja.easy_ar_android

import android.content.Context
import android.content.res.Resources
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import eu.weldador.filemanager.FileManager

import java.io.File
import java.io.IOException

/**
 * Shared view utilities for the app: dp and pixel conversion, Picasso image loading from local
 * storage or remote URLs, screen and view measurements, grayscale and lock styling for images,
 * HTML text parsing, theme and asset lookups, and a View extension that builds a rounded
 * background with a drop shadow. Each member works on its own. The only state is screenDensity.
 */
object ViewHelper {

    /**
     * Multiplies by the system display density and truncates. For example, at density 2.75, 10 dp
     * becomes 27 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Divides and truncates, so a round trip can lose a unit: at density 2.75, 27 px becomes 9 dp.
     */
    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    /**
     * A null URL, or a URL that FileManager maps to an empty path, shows the placeholder drawable.
     * Otherwise the image is loaded from the internal storage file. The grayscale filter is set on
     * the ImageView right after the asynchronous load starts, so it also covers the image Picasso
     * delivers later.
     */
    fun loadImageWithPicasso(fileManager: FileManager, imageUrl: String?, imageView: ImageView, toGrayscale: Boolean = false) {
        if (imageUrl == null) {
            Picasso.get().load(R.drawable.placeholder).into(imageView)
        } else {
            val path = fileManager.getStoragePathFromUrl(imageUrl, FileManager.StorageType.Internal)
            if (path == "") {
                Picasso.get().load(R.drawable.placeholder).into(imageView)
            } else {
                Picasso.get().load(File(path)).placeholder(R.drawable.placeholder).into(imageView)
                if (toGrayscale) {
                    setImageViewGrayScaled(imageView)
                }
            }
        }
    }

    /**
     * Loads from the remote URL. An empty URL or a null view does nothing at all, which leaves the
     * view's current image in place.
     */
    fun loadImageUrlWithPicasso(imageUrl: String, imageView: ImageView?, toGrayscale: Boolean = false) {
        if (imageUrl != "" && imageView != null) {
            Picasso.get().load(imageUrl).placeholder(R.drawable.placeholder).into(imageView)
            if (toGrayscale) {
                setImageViewGrayScaled(imageView)
            }
        }
    }

    fun getScreenHeight(context: Context) : Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        // The size is the default display's size in pixels, taken from WindowManager.
        return size.y
    }

    fun getScreenWidth(context: Context) : Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        return size.x
    }

    /**
     * Height divided by width as a float. For example, 1920 by 1080 gives about 1.78. A width of 0
     * gives Infinity, or NaN when the height is also 0.
     */
    fun getViewRatio(view: View) : Float {
        return view.height / view.width.toFloat()
    }

    fun getScreenRotation(context: Context) : Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The result is one of the Surface.ROTATION_ constants.
        return wm.defaultDisplay.rotation
    }

    /**
     * Builds new Size objects with the same dimensions, so the returned array shares no elements
     * with the input.
     */
    fun sizeToSize(sizes: Array<Size>): Array<Size> = Array(sizes.size) {
        Size(sizes[it].width, sizes[it].height)
    }

    fun setImageViewGrayScaled(view: ImageView) {
        val matrix = ColorMatrix()
        // Saturation 0 removes all color and keeps the brightness, so the image shows in gray.
        matrix.setSaturation(0f)
        val filter = ColorMatrixColorFilter(matrix)
        view.colorFilter = filter
    }

    fun setLocked(view: ImageView) {
        setImageViewGrayScaled(view)
        // 128 of 255 draws the locked image at about half opacity, on top of the gray filter.
        view.imageAlpha = 128
    }

    /**
     * Undoes setLocked by clearing the filter and restoring full opacity.
     */
    fun setUnlocked(view: ImageView) {
        view.colorFilter = null
        view.imageAlpha = 0xFF
    }

    fun loadHtmlText(htmlText: String): Spanned {
        // From API 24 the compact mode is used, and earlier versions fall back to the
        // single-argument parser.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(htmlText)
        }
    }

    /**
     * Resolves a theme attribute to a resource id. The result is -1 when the attribute has no
     * resource. The typed array is recycled after reading.
     */
    fun getThemedResourceId(context: Context, attribute: Int): Int {
        val array = context.theme.obtainStyledAttributes(intArrayOf(attribute))
        return array.getResourceId(0, -1).also { array.recycle() }
    }

    fun getImageFromAssets(context: Context, fileName: String): Drawable? {
        return try {
            // use closes the asset stream even when decoding fails. A missing asset gives null
            // through the IOException branch.
            context.assets.open(fileName).use { Drawable.createFromStream(it, null) }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * @param shadowColor Shadow color
     * @param cornerRadius Corner radius
     * @param elevation Elevation. It used for spaces between the components
     * @param shadowGravity Could be Gravity.CENTER, Gravity.LEFT, Gravity.TOP, Gravity.RIGHT, Gravity.BOTTOM.
     * Gravity.BOTTOM - Default. shadow will be on the bottom
     * @param backgroundColorResource Optional - Use it when you have different background and shadowColor
     * Otherwise could be 0
     */
    fun View.setShadow(
        @ColorRes shadowColor: Int,
        @DimenRes cornerRadius: Int,
        @DimenRes elevation: Int,
        shadowGravity: Int = Gravity.BOTTOM,
        @ColorRes backgroundColorResource: Int = 0
    ) {
        // The background must be null, with backgroundColorResource passed, or a ColorDrawable.
        // Any other type throws. After the first call the background is a LayerDrawable, so a
        // second call on the same view throws.
        val resources = this.context.resources

        if (this.background == null && backgroundColorResource == 0) {
            throw RuntimeException("Pass backgroundColorResource or use setBackground")
        } else if (this.background !is ColorDrawable && this.background != null) {
            throw RuntimeException("${this.background.javaClass.name} is not supported, set background as ColorDrawable or pass background as a resource")
        }

        val _cornerRadius = resources.getDimension(cornerRadius)
        val _elevation = resources.getDimension(elevation).toInt()
        val _shadowColor = ContextCompat.getColor(this.context, shadowColor)
        val _backgroundColor =
            if (backgroundColorResource != 0) ContextCompat.getColor(
                this.context,
                backgroundColorResource
            ) else (this.background as ColorDrawable).color

        // Eight values, an x and a y radius for each of the four corners, all the same.
        val radius = FloatArray(8) { _cornerRadius }

        // Worked example with elevation 9 px: LEFT gives dx -3 and dy 4 from the default branch (9
        // / 2 with integer division). BOTTOM gives dx 0 and dy 3.
        val dx = when (shadowGravity) {
            Gravity.LEFT -> _elevation * -1 / 3
            Gravity.RIGHT -> _elevation / 3
            else -> 0
        }
        val dy = when (shadowGravity) {
            Gravity.CENTER -> 0
            Gravity.TOP -> _elevation * -1 / 3
            Gravity.BOTTOM -> _elevation / 3
            else -> _elevation/2
        }

        val paintDrawable = ShapeDrawable().apply {
            paint.color = _backgroundColor
            // The shadow's blur radius is a third of the corner radius.
            paint.setShadowLayer(_cornerRadius / 3, dx.toFloat(), dy.toFloat(), _shadowColor)
            shape = RoundRectShape(radius, null, null)
        }

        // Before API 28, a shadow layer on a non-text paint is drawn only with software rendering,
        // so the view is switched to a software layer.
        if (Build.VERSION.SDK_INT in (Build.VERSION_CODES.BASE..Build.VERSION_CODES.O_MR1)) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, paintDrawable.paint)
        }
        val drawable = LayerDrawable(arrayOf<Drawable>(paintDrawable))
        // The insets shrink the painted shape inside the view's bounds, leaving room for the
        // shadow: elevation on the left and right, twice elevation on the top and bottom. For
        // example, elevation 9 gives 9 px and 18 px.
        drawable.setLayerInset(
            0,
            _elevation,
            _elevation * 2,
            _elevation,
            _elevation * 2
        )

        this.background = drawable
    }

    /**
     * The value starts at 0.0. dpToPx and pxToDp do not read it; they use the system density
     * directly.
     */
    var screenDensity: Float = 0.0f
}
