/*
 * Puts one shared callback on every controller given to setSessions, so any playback change or
 * destroyed session reruns update on the given handler. update reports a session only when the
 * first playing controller's token differs from the last one reported.
 */
package dralalio.launcher.notification

import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler

/**
 * Follows the active media sessions and their playback: the active session is the first one that
 * plays. Its changes go to the listener.
 */
class MediaSessionMonitor(private val handler: Handler, private val onChanged: (ActiveSession?) -> Unit) {
    private var controllers: List<MediaController> = emptyList()
    private var active: ActiveSession? = null

    class ActiveSession(private val controller: MediaController) {
        fun getController() = controller

        fun getSessionToken(): MediaSession.Token = controller.sessionToken

        fun getPlaybackState(): PlaybackState? = controller.playbackState
    }

    private val playbackCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = update()

        override fun onSessionDestroyed() = update()
    }

    fun getActiveSession(): ActiveSession? = active

    fun setSessions(sessions: List<MediaController>) {
        // Detaching the old controllers first stops sessions that are no longer listed from
        // triggering update.
        controllers.forEach { it.unregisterCallback(playbackCallback) }
        controllers = sessions.toList()
        controllers.forEach { it.registerCallback(playbackCallback, handler) }
        update()
    }

    private fun update() {
        val playing = controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
        // When nothing plays before or after, both tokens are null and nothing is reported; the
        // same session found again is not reported twice.
        if (playing?.sessionToken == active?.getSessionToken()) return
        active = playing?.let(::ActiveSession)
        onChanged(active)
    }
}
