/*
 * Robolectric checks of ViewHelper on a 360×640 dp screen at xxhdpi, where one dp is three pixels,
 * so every pixel figure asserted below is the dp figure times three. The first test checks the
 * image loaders, lock tinting, unit and screen helpers, HTML, themes and assets. The second checks
 * setShadow. Picture loads finish asynchronously, so that test polls with waitFor before
 * asserting.
 */
package eu.weldador.magyar_szurkek_utja.easy_ar_android

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import eu.weldador.PictureServer
import eu.weldador.filemanager.FileManager
import eu.weldador.installPicasso
import eu.weldador.png
import eu.weldador.waitFor
import eu.weldador.magyar_szurkek_utja.easy_ar_android.ViewHelper.setShadow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ViewHelperTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity, taken
     * through its full start-up by setup().
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Gives null while the view still has no bitmap drawable, which keeps the waitFor condition
     * below false until the loads land.
     */
    private fun width(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.width

    @Test
    fun helpersGiveWhatTheirCommentsDescribe() {
        installPicasso()
        PictureServer().use { server ->
            val url = server.serve("/img/a.png", png(0x336699))
            // The local file holds a different colour from the served picture, so the two sources
            // give different bitmaps.
            File(activity.filesDir, "img").mkdirs()
            File(activity.filesDir, "img/a.png").writeBytes(png(0x996633))
            val fileManager = FileManager(activity)
            // One view for each of the first five load calls; the sixth call passes a null view
            // and only has to not throw.
            val views = List(5) { ImageView(activity) }
            ViewHelper.loadImageWithPicasso(fileManager, null, views[0])
            ViewHelper.loadImageWithPicasso(fileManager, "", views[1])
            ViewHelper.loadImageWithPicasso(fileManager, url, views[2], toGrayscale = true)
            ViewHelper.loadImageUrlWithPicasso(url, views[3])
            ViewHelper.loadImageUrlWithPicasso("", views[4])
            ViewHelper.loadImageUrlWithPicasso(url, null)
            // The pictures are 4 px wide, the placeholder wider.
            waitFor { views.take(4).all { it.drawable != null } && width(views[2]) == 4 && width(views[3]) == 4 }
            // A null path and an empty path both end with the placeholder, which is wider than the
            // 4 px pictures.
            assertTrue(width(views[0])!! > 4 && width(views[1])!! > 4)
            // An empty URL leaves the view with no drawable at all, not even the placeholder.
            assertNull(views[4].drawable)
            assertTrue(views[2].colorFilter is ColorMatrixColorFilter)
        }

        val view = ImageView(activity)
        ViewHelper.setLocked(view)
        // The filter is read back into a fresh ColorMatrix so that its array can be compared with
        // a zero-saturation matrix, which is full grayscale.
        val gray = ColorMatrix().apply { (view.colorFilter as ColorMatrixColorFilter).getColorMatrix(this) }
        assertTrue(gray.array.contentEquals(ColorMatrix().apply { setSaturation(0f) }.array))
        // Locking halves the image alpha (128 of 255), and unlocking restores the full 255 and
        // removes the filter.
        assertEquals(128, view.imageAlpha)
        ViewHelper.setUnlocked(view)
        assertNull(view.colorFilter)
        assertEquals(255, view.imageAlpha)

        // At density 3, 10 dp is 30 px, and 31 px is 10.33 dp, which comes out as 10.
        assertEquals(30, ViewHelper.dpToPx(10))
        assertEquals(10, ViewHelper.pxToDp(31))
        // 360 dp × 3 = 1080 px wide and 640 dp × 3 = 1920 px tall.
        assertEquals(1080, ViewHelper.getScreenWidth(activity))
        assertEquals(1920, ViewHelper.getScreenHeight(activity))
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        assertEquals(Surface.ROTATION_90, ViewHelper.getScreenRotation(activity))
        view.layout(0, 0, 1080, 1920)
        // The ratio is height over width of the laid-out view: 1920 / 1080.
        assertEquals(1920 / 1080f, ViewHelper.getViewRatio(view))
        val sizes = arrayOf(Size(4, 3))
        assertEquals(sizes.toList(), ViewHelper.sizeToSize(sizes).toList())
        // The converted sizes are equal in value but are new objects.
        assertNotSame(sizes[0], ViewHelper.sizeToSize(sizes)[0])

        val html = ViewHelper.loadHtmlText("a <b>b</b>")
        assertEquals("a b", html.toString())
        assertEquals(Typeface.BOLD, html.getSpans(0, html.length, StyleSpan::class.java).single().style)
        assertEquals(R.color.primary, ViewHelper.getThemedResourceId(activity, R.attr.colorPrimary))
        // An attribute that the theme does not set gives -1.
        assertEquals(-1, ViewHelper.getThemedResourceId(activity, R.attr.layout_constraintTop_toTopOf))
        assertTrue(ViewHelper.getImageFromAssets(activity, "image_targets/kut.png") is BitmapDrawable)
        // A missing asset gives null rather than throwing.
        assertNull(ViewHelper.getImageFromAssets(activity, "image_targets/none.png"))
    }

    @Test
    fun setShadowLayersTheBackgroundOrRefuses() {
        val view = View(activity)
        view.setBackgroundColor(Color.BLUE)
        view.setShadow(R.color.overlay, R.dimen.abc_control_corner_material, R.dimen.abc_action_bar_elevation_material)
        // The old background colour becomes the paint of the first layer, a ShapeDrawable.
        val layer = (view.background as LayerDrawable).getDrawable(0) as ShapeDrawable
        assertEquals(Color.BLUE, layer.paint.color)
        val elevation = activity.resources.getDimension(R.dimen.abc_action_bar_elevation_material).toInt()
        // The top inset of the first layer is twice the elevation dimension in pixels.
        assertEquals(elevation * 2, (view.background as LayerDrawable).getLayerInsetTop(0))

        val fromResource = View(activity)
        fromResource.setShadow(R.color.overlay, R.dimen.abc_control_corner_material, R.dimen.abc_action_bar_elevation_material,
            backgroundColorResource = R.color.card)
        // The colour resource replaces the view's background; the test expects R.color.card to
        // resolve to white.
        assertEquals(Color.WHITE, ((fromResource.background as LayerDrawable).getDrawable(0) as ShapeDrawable).paint.color)

        // A view with no background, and one whose background is a GradientDrawable, are both
        // refused with a RuntimeException; the messages are kept and checked below.
        val refusals = listOf(View(activity), View(activity).apply { background = GradientDrawable() }).map {
            assertThrows(RuntimeException::class.java) {
                it.setShadow(R.color.overlay, R.dimen.abc_control_corner_material, R.dimen.abc_action_bar_elevation_material)
            }.message
        }
        assertEquals("Pass backgroundColorResource or use setBackground", refusals[0])
        assertTrue(refusals[1]!!.startsWith("android.graphics.drawable.GradientDrawable is not supported"))
    }
}
