/*
 * Runs frame work for a processor on one dedicated thread. executeSafely queues a task on that
 * thread. Once release has shut that thread's executor down, it runs the fallback on the caller's
 * thread instead. SnapshotResolver uses that pair to take a snapshot on the GL thread or fail its
 * completer, so the future does not stay pending after release.
 */
package processing

import androidx.concurrent.futures.CallbackToFutureAdapter.*
import core.PendingAction
import functions.Thunk
import gl.GlRenderer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/** Processes camera frames with [renderer] on a GL thread of its own. */
open class SurfaceProcessor {
    /**
     * One renderer per processor, used by the tasks sent to the GL thread.
     */
    @JvmField
    val renderer = GlRenderer()
    /**
     * A single daemon thread named GL, so tasks run one at a time in order and the thread does not
     * keep the process alive.
     */
    private val glExecutor = Executors.newSingleThreadExecutor { Thread(it, "GL").apply { isDaemon = true } }

    /** Runs [task] on the GL thread, or [fallback] once the processor takes no more work. */
    fun executeSafely(task: Runnable, fallback: Runnable) {
        try {
            // After release, the executor rejects new tasks with RejectedExecutionException.
            glExecutor.execute(task)
        } catch (e: RejectedExecutionException) {
            fallback.run()
        }
    }

    /**
     * Tasks already queued still run; later ones go to their fallback.
     */
    fun release() = glExecutor.shutdown()
}

/** Has [processor] take a JPEG snapshot at [jpegQuality] and [rotation] on its GL thread. */
class SnapshotResolver(private val processor: SurfaceProcessor, private val jpegQuality: Int, private val rotation: Int) : Resolver<Any?> {
    override fun attachCompleter(completer: Completer<Any?>): Any? {
        // The PendingAction carries the JPEG bytes into the completer; if the processor is
        // released, the fallback fails it with IllegalStateException instead.
        processor.executeSafely(
            PendingAction(null, completer, Thunk { processor.renderer.snapshot(jpegQuality, rotation) }),
            { completer.setException(IllegalStateException("Processor is released")) }
        )
        // Tag for the future's toString.
        return "takeSnapshot"
    }
}
