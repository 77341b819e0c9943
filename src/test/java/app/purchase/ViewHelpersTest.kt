/*
 * Robolectric checks on two view helpers. One checks the bounds and padding InsetDrawableWrapper
 * gives its content. The other checks that ViewMatrixHelper's global and local matrices map a
 * point through a translated, scrolled view and back.
 */
package app.purchase

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest {
    @Test
    fun insetDrawableWrapperInsetsContentAndReportsPadding() {
        val content = ColorDrawable(Color.RED)
        val wrapper = InsetDrawableWrapper(content, 0.6f)
        wrapper.setBounds(0, 0, 100, 200)
        // (1 - 0.6) / 2 of the width on every side, the height included.
        assertEquals(Rect(20, 20, 80, 180), content.bounds)
        val padding = Rect()
        assertTrue(wrapper.getPadding(padding))
        // The reported padding equals the same inset on each side.
        assertEquals(Rect(20, 20, 20, 20), padding)
        // The wrapper reports itself as translucent even though its red content is opaque.
        assertEquals(PixelFormat.TRANSLUCENT, wrapper.opacity)
    }

    @Test
    fun viewMatrixHelperMapsThroughATranslatedView() {
        val context = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(context)
        val child = View(context)
        parent.addView(child)
        // The child sits at (10, 20), is translated 5 to the right, and the parent is scrolled
        // down 4. Its origin therefore maps to (10 + 5, 20 − 4) = (15, 16).
        parent.layout(0, 0, 200, 200)
        child.layout(10, 20, 60, 70)
        child.translationX = 5f
        parent.scrollTo(0, 4)

        val toGlobal = Matrix()
        ViewMatrixHelper().transformToGlobal(child, toGlobal)
        val point = floatArrayOf(0f, 0f)
        toGlobal.mapPoints(point)
        assertArrayEquals(floatArrayOf(15f, 16f), point, 0.001f)

        val toLocal = Matrix()
        ViewMatrixHelper().transformToLocal(child, toLocal)
        // The local matrix undoes the global one, bringing (15, 16) back to the origin.
        toLocal.mapPoints(point)
        assertArrayEquals(floatArrayOf(0f, 0f), point, 0.001f)
    }
}
