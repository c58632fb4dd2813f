/*
 * An Executor that runs each task inline, and a task that raises a shared cancel flag.
 */
package cancel

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs each task at once on the calling thread. */
enum class InlineExecutor : Executor {
    INSTANCE;

    /**
     * The task finishes before execute returns, and anything it throws reaches the caller.
     */
    override fun execute(command: Runnable) = command.run()
}

/** Raises [flag] when run. */
class CancelFlagTask(private val flag: AtomicBoolean, variant: Int) : Runnable {
    override fun run() = flag.set(true)
}
