package concurrent

import java.util.concurrent.Executor
import java.util.concurrent.Future

/** A future whose listeners run on the given executor once it completes. */
interface ObservableFuture : Future<Any?> {
    fun addListener(listener: Runnable, executor: Executor)
}
