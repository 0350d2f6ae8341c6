/*
 * Shows one page bitmap scaled to the view's width, with pinch and double-tap zoom from 1x to 5x,
 * one-finger panning, and page turns reported through onPageSwipe. The position is kept as fit
 * (view width over bitmap width), zoom and a pixel offset. Each change to them goes through
 * constrain and then invalidate, and onDraw applies the offset first and the scale second.
 * onTouchEvent records where a gesture began and whether the page sat at its top or bottom edge,
 * and feeds the scale detector before the gesture detector. On release, pageSwipeDirection decides
 * between a page turn and a click.
 */
package app.evrorio.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs

class PdfPageView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null
    private var zoom = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var fit = 1f
    /**
     * Pointer count of the latest event; onScroll pans only while it is 1, so a two-finger move
     * never pans.
     */
    private var lastPointers = 0
    var onPageSwipe: ((Int) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * Set on ACTION_DOWN, and cleared by any reset, double tap, second finger or cancel, so those
     * gestures never end in a page turn.
     */
    private var swipeAllowed = false
    /**
     * Whether the page was at its top edge when the finger went down; a downward swipe turns back
     * only from there.
     */
    private var startedAtTop = false
    private var startedAtBottom = false
    private var longPressed = false
    /**
     * On a density of 2 this is 128 px of travel before a release counts as a page turn.
     */
    private val swipeDistance = 64f * resources.displayMetrics.density
    /**
     * Slack so an offset a pixel or two from an edge still counts as that edge.
     */
    private val edgeTolerance = 2f * resources.displayMetrics.density
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val old = zoom
            // change is computed after clamping, so at the 5x limit it is 1 and the offset does
            // not drift.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
            val change = zoom / old
            // Keeps the page point under the pinch focus still: with focus 100, offsetX 0 and change
            // 2, offsetX becomes -100, so the content at 100 stays at 100.
            offsetX = detector.focusX - (detector.focusX - offsetX) * change
            offsetY = detector.focusY - (detector.focusY - offsetY) * change
            constrain()
            invalidate()
            return true
        }
    })
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!scaleDetector.isInProgress && lastPointers == 1) {
                // distanceX is the previous position minus the current one, so subtracting moves
                // the content with the finger.
                offsetX -= distanceX
                offsetY -= distanceY
                constrain()
                invalidate()
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            swipeAllowed = false
            val old = zoom
            // Toggles between 1 and 2.5. From zoom 1 with offsetX 0, a tap at x 200 gives offsetX
            // 200 - 200 * 2.5 = -300, keeping the tapped point under the finger until constrain
            // clamps it.
            zoom = if (zoom > 1.1f) 1f else 2.5f
            offsetX = e.x - (e.x - offsetX) * zoom / old
            offsetY = e.y - (e.y - offsetY) * zoom / old
            constrain()
            invalidate()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            longPressed = true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            performClick()
            return true
        }
    })

    init {
        setBackgroundColor(Color.rgb(226, 229, 225))
        isFocusable = true
    }

    fun show(value: Bitmap) {
        // Passing the same bitmap again keeps the current zoom and pan.
        if (bitmap === value) return
        swipeAllowed = false
        bitmap = value
        resetPosition()
        invalidate()
    }

    fun resetZoom() {
        swipeAllowed = false
        resetPosition()
        invalidate()
    }

    private fun resetPosition() {
        zoom = 1f
        // A view 1080 px wide and a bitmap 1440 px wide give fit 0.75; with no bitmap, fit keeps
        // its old value.
        bitmap?.let { fit = width.toFloat() / it.width }
        offsetX = 0f
        offsetY = 0f
        constrain()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        swipeAllowed = false
        resetPosition()
    }

    // Centers the page along an axis where it fits, otherwise keeps its edges inside the view.
    private fun constrain() {
        val current = bitmap ?: return
        val scaledWidth = current.width * fit * zoom
        val scaledHeight = current.height * fit * zoom
        // With width 1080 and scaledWidth 2160, offsetX is held between -1080 and 0.
        offsetX = if (scaledWidth <= width) (width - scaledWidth) / 2 else offsetX.coerceIn(width - scaledWidth, 0f)
        offsetY = if (scaledHeight <= height) (height - scaledHeight) / 2 else offsetY.coerceIn(height - scaledHeight, 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = bitmap ?: return
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(fit * zoom, fit * zoom)
        canvas.drawBitmap(current, 0f, 0f, paint)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Page turns are only possible at zoom 1, when the whole page width is on screen.
                swipeAllowed = bitmap != null && zoom == 1f
                longPressed = false
                downX = event.x
                downY = event.y
                val renderedHeight = (bitmap?.height ?: 0) * fit * zoom
                startedAtTop = renderedHeight <= height || offsetY >= -edgeTolerance
                // With height 1920 and renderedHeight 3000, this is true once offsetY is at most
                // -1080 plus the tolerance; a page shorter than the view counts as being at both
                // edges.
                startedAtBottom = renderedHeight <= height || offsetY <= height - renderedHeight + edgeTolerance
            }
            // A second finger or a cancel rules out a page turn and a click for the rest of this gesture.
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL -> {
                swipeAllowed = false
                longPressed = false
            }
        }
        lastPointers = event.pointerCount
        parent?.requestDisallowInterceptTouchEvent(true)
        // Runs first so that isInProgress is current when onScroll checks it.
        scaleDetector.onTouchEvent(event)
        val handled = gestureDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val direction = pageSwipeDirection(event)
            swipeAllowed = false
            if (direction != 0) {
                onPageSwipe?.invoke(direction)
            } else if (!handled && !scaleDetector.isInProgress && longPressed) {
                // A tap clicks in onSingleTapUp. A long press gets no tap from the detector, so its
                // release clicks here; a pan, pinch, fling or a double tap's second release doesn't.
                performClick()
            }
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    // Returns 1 for the next page, -1 for the previous one, 0 when the gesture is not a page swipe.
    private fun pageSwipeDirection(event: MotionEvent): Int {
        if (!swipeAllowed || zoom != 1f || scaleDetector.isInProgress) return 0
        val dx = event.x - downX
        val dy = event.y - downY
        // Needs the main axis to be 1.25 times the other: dx -150 and dy 40 against 128 px give 1,
        // the next page.
        if (abs(dx) >= swipeDistance && abs(dx) > abs(dy) * 1.25f) return if (dx < 0) 1 else -1
        if (abs(dy) >= swipeDistance && abs(dy) > abs(dx) * 1.25f) {
            // An upward swipe turns forward only if the gesture began with the page at its bottom
            // edge.
            if (dy < 0 && startedAtBottom) return 1
            if (dy > 0 && startedAtTop) return -1
        }
        return 0
    }

    override fun performClick(): Boolean {
        // Lets the base class run the click listener and accessibility handling, then reports the
        // click as handled.
        super.performClick()
        return true
    }
}
