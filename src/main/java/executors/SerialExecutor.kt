/*
 * Keeps tasks in order by chaining each one onto the future of the one before, so a task reaches
 * the wrapped executor only after its predecessor finishes.
 */
package executors

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** Runs its tasks one at a time, in the order given, on [executor]. */
class SerialExecutor(private val executor: Executor) : Executor {
    /**
     * Starts complete, so the first task is passed on at once.
     */
    private var last: CompletableFuture<*> = CompletableFuture.completedFuture(null)

    /**
     * Synchronized so that two callers cannot chain onto the same tail and run side by side.
     */
    @Synchronized
    override fun execute(command: Runnable) {
        // handleAsync runs whether the previous task finished or threw, so one failure does not
        // stall the queue.
        last = last.handleAsync({ _, _ -> command.run() }, executor)
    }
}
