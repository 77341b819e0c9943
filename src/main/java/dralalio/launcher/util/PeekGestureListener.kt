/*
 * Turns a downward drag on a rubber-band layout into status bar gestures: short drags peek or hide
 * the status bar, and a fast downward release expands it. Touch events arrive through onTouch,
 * while the layout manager's onActiveChanged callback arms peek mode, and both share the touching,
 * peeking and tracker state. A move must be seen first so that touching is true when the layout
 * becomes active. The velocity tracker lives only from that activation until the finger lifts or
 * the gesture is cancelled.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

import app.purchase.ClockHost
import common.StatusBarAction

import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.ui.RubberBandLayoutManager

@SuppressLint("ClickableViewAccessibility")
class PeekGestureListener(
        private val context: Context,
        private val decorViewProvider: () -> View,
        private val layout: RubberBandLayout
) : View.OnTouchListener, RubberBandLayoutManager.Listener {

    private val minFlingVelocity: Float

    private val peekThreshold: Float

    private var velocityTracker: VelocityTracker? = null

    init {
        // The scaled minimum fling velocity, in pixels per second, is multiplied by fifteen, so a
        // release must be far faster than an ordinary fling to expand the status bar.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 15f
        peekThreshold = context.resources.getDimension(R.dimen.gesture_peek_status_bar_threshold)
    }

    private var touching = false
    private var peeking = false
    private var firstMove = false
    private var lastPeekY = 0f
    private var statusBarPeeked = false
    private var intercepting = false

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // While intercepting, moves are consumed without peek tracking.
                if (intercepting) {
                    return true
                }
                touching = true
                // Dragging down past the threshold peeks the status bar, dragging back up hides it again
                if (peeking) {
                    // The first move after activation sets a baseline one threshold below the
                    // finger. Example: threshold 40 and y 100 give lastPeekY 140, the bar peeks
                    // once y passes 140, and lastPeekY becomes y minus 40, so dragging back above
                    // that hides it again.
                    if (firstMove) {
                        lastPeekY = event.y + peekThreshold
                        firstMove = false
                    } else if (statusBarPeeked) {
                        if (event.y < lastPeekY) {
                            ClockHost.applyStatusBarAction(decorViewProvider(), StatusBarAction.HIDE_STATUS_BAR)
                            lastPeekY = event.y + peekThreshold
                            statusBarPeeked = false
                        }
                    } else if (event.y > lastPeekY) {
                        ClockHost.applyStatusBarAction(decorViewProvider(), StatusBarAction.PEEK_STATUS_BAR)
                        lastPeekY = event.y - peekThreshold
                        statusBarPeeked = true
                    }
                }
                // The tracker is null until activation, so moves before it add nothing to the
                // fling velocity.
                velocityTracker?.addMovement(event)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Lifting or cancelling snaps the layout back and clears peek state, and a
                // downward speed above minFlingVelocity, measured per second, expands the status
                // bar.
                layout.setOffset(0f)
                touching = false
                firstMove = false
                peeking = false
                velocityTracker?.also {
                    it.computeCurrentVelocity(1000)
                    if (it.getYVelocity(event.getPointerId(event.actionIndex)) > minFlingVelocity) {
                        StatusBarUtils.expandStatusBar(context)
                    }
                    // The tracker is recycled and nulled so the next activation obtains a fresh
                    // one.
                    it.clear()
                    it.recycle()
                    velocityTracker = null
                }
            }
        }
        return intercepting
    }

    override fun onActiveChanged(active: Boolean) {
        // An existing tracker means a gesture is already armed, so repeated activation callbacks
        // leave the peek baseline alone.
        if (velocityTracker != null) {
            return
        }
        if (active && touching) {
            velocityTracker = VelocityTracker.obtain()
            firstMove = true
            statusBarPeeked = false
            peeking = true
        }
    }

    override fun onReset() {
    }
}
