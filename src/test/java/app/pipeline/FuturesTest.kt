/*
 * Robolectric tests for future helpers driven through TaggedTask: running a block on an executor
 * with cancellation, waiting on a pending capture step with a timeout, and checking the surfaces
 * given to a capture session. failure waits up to 5 seconds and returns the cause of the
 * ExecutionException the future threw.
 */
package app.pipeline

import androidx.concurrent.futures.ResolvableFuture
import camera2.*
import cancel.InlineExecutor
import core.*
import functions.Thunk
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import support.FutureAdapter.getFuture
import java.util.concurrent.*

/** The error that [future] failed with. */
fun failure(future: Future<*>): Throwable = assertThrows(ExecutionException::class.java) { future.get(5, TimeUnit.SECONDS) }.cause!!

@RunWith(RobolectricTestRunner::class)
class FuturesTest {
    @Test
    fun runsBlockOnExecutorUnlessCancelled() {
        // InlineExecutor runs the block on the test thread, so get returns 42 at once.
        assertEquals(42, getFuture(TaggedTask(InlineExecutor.INSTANCE, Thunk { 42 })).get())
        val error = IllegalStateException("block failed")
        // The block's own exception is the cause, not a wrapper around it.
        assertSame(error, failure(getFuture(TaggedTask(InlineExecutor.INSTANCE, Thunk { throw error }))))
        val queued = ArrayList<Runnable>()
        var ran = false
        // Because the future is cancelled before the queued task runs, the task skips the block
        // when it is run.
        getFuture(TaggedTask(Executor { queued.add(it) }, Thunk { ran = true })).cancel(false)
        queued.single().run()
        assertFalse(ran)
    }

    @Test
    fun waitsForPendingCaptureStepThreeSeconds() {
        val pipeline = CapturePipeline(Executors.newSingleThreadScheduledExecutor())
        val pending = ResolvableFuture.create<Any?>()
        // apply gives a future that follows pending.
        val future = TaggedTask(pipeline, 16, pending).apply(null)
        pending.set("captured")
        // Completes well inside a second once pending is set.
        assertEquals("captured", future.get(1, TimeUnit.SECONDS))
        val late = TaggedTask(pipeline, 16, ResolvableFuture.create<Any?>()).apply(null)
        // At 2.5 s the never-completed step is still waiting; failure then allows up to 5 more
        // seconds for the TimeoutException.
        Thread.sleep(2500)
        assertFalse(late.isDone)
        assertTrue(failure(late) is TimeoutException)
    }

    @Test
    fun checksSurfacesForOpeningSession() {
        val first = SurfaceHandle()
        val second = SurfaceHandle()
        val task = TaggedTask(SyncCaptureSession(), 0, arrayListOf(first, second))
        // With every surface present, the same list comes back.
        assertEquals(listOf(first, second), task.apply(listOf(first, second)).get())
        // An empty list fails with IllegalArgumentException.
        val empty = failure(task.apply(emptyList<SurfaceHandle>()))
        assertTrue(empty is IllegalArgumentException)
        assertEquals("Unable to open capture session without surfaces", empty.message)
        // A null at index 1 fails with a SurfaceClosedException carrying second, the surface at
        // that index in the task's own list.
        assertSame(second, (failure(task.apply(listOf(first, null))) as SurfaceClosedException).surface)
    }
}
