/*
 * Performs one camera step chosen by variant and completes a Completer when the step is done. The
 * meaning of first and second depends on the variant. For 1, first is an AtomicReference that
 * receives the applied callback and second is the completer. For 2 or any other value, first is
 * the completer and second is the FocusAction or ZoomValue to apply.
 */
package tasks

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.pipeline.FocusAction
import camera2.CapturePipeline
import camera2.FocusController
import state.ZoomValue
import zoom.ZoomController
import java.util.concurrent.atomic.AtomicReference

/** A camera step that completes its completer: [variant] 1 starts the screen flash, 2 focuses, 3 zooms. */
class CompleterTask(
    @JvmField val target: Any, @JvmField val first: Any?, @JvmField val second: Any?, @JvmField val variant: Int
) : Runnable {
    override fun run() {
        // Any variant other than 1 or 2 takes the zoom branch, not only 3.
        when (variant) {
            1 -> {
                // The completer is set with null only when the pipeline runs the applied callback.
                val completer = second as Completer<Any?>
                // The callback is also stored in first so it can be run from elsewhere; a later
                // run finds the completer already set.
                val applied = Runnable { completer.set(null) }
                (first as AtomicReference<Any?>).set(applied)
                (target as CapturePipeline).startScreenFlash(applied)
            }

            // The value is stored on the controller before the completer is set with that same
            // object, so a waiter sees it already applied.
            2 -> {
                (target as FocusController).focusAction = second as FocusAction
                (first as Completer<Any?>).set(second)
            }

            else -> {
                (target as ZoomController).zoom = second as ZoomValue
                (first as Completer<Any?>).set(second)
            }
        }
    }
}
