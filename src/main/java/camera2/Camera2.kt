/*
 * Small camera-side holders: a session whose state only moves forward from OPEN through RELEASING
 * to RELEASED, a capture pipeline that records whether the screen flash is on, and a focus
 * controller that keeps the current focus action.
 */
package camera2

import app.pipeline.FocusAction
import concurrent.ObservableFuture
import futures.FutureUtils
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** Drives a capture session from open through releasing to released. */
class CameraSessionController {
    enum class State { OPEN, RELEASING, RELEASED }

    @JvmField
    var state = State.OPEN

    fun prepareRelease() {
        // Only an open session moves to RELEASING; from RELEASING or RELEASED this does nothing,
        // so it can never undo a release.
        if (state == State.OPEN) state = State.RELEASING
    }

    fun release(): ObservableFuture {
        // Reaches RELEASED from any state, with or without prepareRelease first, and returns a
        // future that has already succeeded with null.
        state = State.RELEASED
        return FutureUtils.immediateFuture(null)
    }
}

/** Runs capture steps; timeouts are timed on [scheduler]. */
class CapturePipeline(@JvmField val scheduler: ScheduledExecutorService) {
    @JvmField
    var screenFlashOn = false

    /** Stand-in for the screen: turns the flash on and reports it applied at once. */
    fun startScreenFlash(onApplied: Runnable) {
        // The flag is set before the callback, and the callback runs on the caller's thread before
        // this method returns.
        screenFlashOn = true
        onApplied.run()
    }
}

/** Holds the focus and metering action, applied on [executor]. */
class FocusController(@JvmField val executor: Executor) {
    @JvmField
    var focusAction: FocusAction? = null
}

/** A capture session opened on a set of surfaces. */
class SyncCaptureSession
