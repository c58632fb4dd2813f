/*
 * Plumbing for ListenableFuture. ImmediateResult is a future that is finished from the start.
 * FutureUtils.propagate copies a finished future's value or cause into a Completer, and
 * nonCancellationPropagating uses it to give a second future whose cancellation stays local.
 * TimeoutResolver races that same propagation against a scheduled TimeoutException, and whichever
 * reaches the completer first wins.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter.*
import cancel.InlineExecutor
import com.google.common.util.concurrent.ListenableFuture
import concurrent.ObservableFuture
import support.FutureAdapter
import java.util.concurrent.*

/** Turns an input into a future. */
fun interface AsyncTransform {
    fun apply(input: Any?): ObservableFuture
}

/** A future complete from the start: [kind] 0 succeeds with [value], 1 fails with it. */
class ImmediateResult(kind: Int, value: Any?) : ObservableFuture, Future<Any?> by
    if (kind == 0) CompletableFuture.completedFuture(value) else CompletableFuture.failedFuture(value as Throwable) {
    /**
     * The future is already done, so the listener is handed to the executor at once.
     */
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
}

object FutureUtils {
    fun immediateFuture(value: Any?) = ImmediateResult(0, value)

    /** A future that completes as [future] does; cancelling it leaves [future] alone. */
    fun nonCancellationPropagating(future: ObservableFuture) =
        FutureAdapter.getFuture { propagate(future, it); "nonCancellationPropagating[$future]" }

    /** Completes [completer] with the result of [future] once it is done. */
    fun propagate(future: ListenableFuture<*>, completer: Completer<Any?>) = future.addListener({
        try {
            // get cannot block here, because the listener runs only after completion.
            completer.set(future.get())
        } catch (e: Exception) {
            // An ExecutionException is unwrapped to its cause, so the completer fails with the
            // original error. Other exceptions, such as a CancellationException from a cancelled
            // source, are passed on as they are, so a cancelled source fails the completer rather
            // than cancelling it.
            completer.setException((e as? ExecutionException)?.cause ?: e)
        }
    }, InlineExecutor.INSTANCE)
}

/** Takes [pending]'s result, or fails with a TimeoutException once [timeoutMillis] pass first. */
class TimeoutResolver(
    private val pending: ListenableFuture<*>, private val scheduler: ScheduledExecutorService,
    private val timeoutMillis: Long, variant: Int
) : Resolver<Any?> {
    override fun attachCompleter(completer: Completer<Any?>): Any? {
        // Both paths reach the same completer, and a Completer ignores results after the first, so
        // whichever comes first decides the outcome.
        FutureUtils.propagate(pending, completer)
        scheduler.schedule({
            completer.setException(TimeoutException("Future is not done within $timeoutMillis ms"))
        }, timeoutMillis, TimeUnit.MILLISECONDS)
        // Tag for the future's toString.
        return "TimeoutResolver[$pending]"
    }
}
