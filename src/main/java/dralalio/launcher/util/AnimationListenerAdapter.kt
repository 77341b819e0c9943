/*
 * Gives empty repeat and start callbacks, so subclasses need only implement onAnimationEnd.
 */
package dralalio.launcher.util

import android.view.animation.Animation

abstract class AnimationListenerAdapter: Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {

    }

    override fun onAnimationStart(animation: Animation?) {
    }
}
