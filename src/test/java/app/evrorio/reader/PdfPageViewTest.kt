package app.evrorio.reader

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfPageViewTest {
    /** The turns that a one-finger move by (dx, dy) asks for on a page that fits the view. */
    private fun turns(dx: Float, dy: Float): List<Int> {
        val view = PdfPageView(ApplicationProvider.getApplicationContext())
        val asked = mutableListOf<Int>()
        view.onPageSwipe = { asked += it }
        view.layout(0, 0, 400, 600)
        view.show(Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888))
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, time: Long, x: Float, y: Float) = view.onTouchEvent(MotionEvent.obtain(start, start + time, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 0, 200f, 300f)
        send(MotionEvent.ACTION_MOVE, 50, 200f + dx / 2, 300f + dy / 2)
        send(MotionEvent.ACTION_UP, 100, 200f + dx, 300f + dy)
        return asked
    }

    @Test
    fun swipesTurnOnePageAndTapsTurnNone() {
        assertEquals(listOf(1), turns(-150f, 20f))
        assertEquals(listOf(-1), turns(150f, -20f))
        assertEquals(listOf(1), turns(10f, -150f))
        assertEquals(emptyList<Int>(), turns(0f, 0f))
        assertEquals(emptyList<Int>(), turns(-40f, 0f))
        // Mostly diagonal: the horizontal move must exceed 1.25 times the vertical one.
        assertEquals(emptyList<Int>(), turns(-110f, 100f))
    }
}
