/*
 * Holds an uploader's stores, and a fallback that logs a GL task skipped after the processor was
 * released.
 */
package scheduling

import support.Logger

/** Uploads stored events; drops are recorded in [clientHealthStore]. */
class Uploader(@JvmField val eventStore: Any, @JvmField val clientHealthStore: Any)

/** Runs in a GL task's place once the processor takes no more work, and logs what was skipped. */
class FallbackAction(private val code: Int) : Runnable {
    /**
     * Only logs; it completes no future.
     */
    override fun run() {
        Logger.debug("FallbackAction", "GL task $code skipped: the processor is released")
    }
}
