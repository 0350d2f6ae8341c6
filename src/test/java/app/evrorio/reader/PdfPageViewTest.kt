package app.evrorio.reader

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PdfPageViewTest {
    /** A 400 by 600 view showing a 200 by 280 page, which fits it at zoom 1. */
    private fun view() = PdfPageView(ApplicationProvider.getApplicationContext()).apply {
        layout(0, 0, 400, 600)
        show(Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888))
    }

    /** The turns that a one-finger move by (dx, dy) asks for on a page that fits the view. */
    private fun turns(dx: Float, dy: Float): List<Int> {
        val view = view()
        val asked = mutableListOf<Int>()
        view.onPageSwipe = { asked += it }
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

    /** The clicks that a gesture gives. Each step is an action, its time and the x of each finger. */
    private fun clicks(vararg steps: Triple<Int, Long, List<Float>>): Int {
        val view = view()
        var clicks = 0
        view.setOnClickListener { clicks++ }
        val start = SystemClock.uptimeMillis()
        for ((action, time, xs) in steps) {
            // The clock moves to each step's time first, so the detectors' timed messages run as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + time - SystemClock.uptimeMillis()))
            val properties = xs.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = xs.map { MotionEvent.PointerCoords().apply { x = it; y = 300f; pressure = 1f; size = 1f } }
            view.onTouchEvent(MotionEvent.obtain(start, start + time, action, xs.size, properties.toTypedArray(), coords.toTypedArray(),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        return clicks
    }

    @Test
    fun onlyATapOrALongPressClicks() {
        val down = MotionEvent.ACTION_DOWN
        val up = MotionEvent.ACTION_UP
        val move = MotionEvent.ACTION_MOVE
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        assertEquals(1, clicks(Triple(down, 0, listOf(200f)), Triple(up, 50, listOf(200f))))
        assertEquals(1, clicks(Triple(down, 0, listOf(200f)), Triple(up, 1000, listOf(200f))))
        // A double tap clicks once, on its first tap; a pan and a pinch don't click.
        assertEquals(1, clicks(Triple(down, 0, listOf(200f)), Triple(up, 50, listOf(200f)), Triple(down, 150, listOf(200f)), Triple(up, 200, listOf(200f))))
        assertEquals(0, clicks(Triple(down, 0, listOf(200f)), Triple(move, 300, listOf(180f)), Triple(up, 600, listOf(160f))))
        assertEquals(0, clicks(Triple(down, 0, listOf(50f)), Triple(MotionEvent.ACTION_POINTER_DOWN or second, 20, listOf(50f, 350f)),
            Triple(move, 60, listOf(0f, 400f)), Triple(move, 100, listOf(-100f, 500f)),
            Triple(MotionEvent.ACTION_POINTER_UP or second, 140, listOf(-100f, 500f)), Triple(up, 400, listOf(-100f))))
        // A pinch that starts after a long press doesn't click either.
        assertEquals(0, clicks(Triple(down, 0, listOf(50f)), Triple(MotionEvent.ACTION_POINTER_DOWN or second, 1000, listOf(50f, 350f)),
            Triple(move, 1040, listOf(0f, 400f)), Triple(move, 1080, listOf(-100f, 500f)),
            Triple(MotionEvent.ACTION_POINTER_UP or second, 1120, listOf(-100f, 500f)), Triple(up, 1400, listOf(-100f))))
    }
}
