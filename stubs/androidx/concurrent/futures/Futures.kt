// Stand-in for androidx.concurrent.futures (Google's Android repository is out of reach here): the
// resolver, completer and future under the names that TaggedTask uses.
package androidx.concurrent.futures

import concurrent.ObservableFuture
import java.util.concurrent.*

/** Resolver: [b] is handed the completer of a new future; what it returns tags that future. */
fun interface l_2 {
    fun b(completer: k_2): Any?
}

/** Completer of an [n_2]: the first completion wins, later ones are ignored. */
class k_2(@JvmField val future: n_2) {
    fun set(value: Any?) = future.result.complete(value)

    fun setException(error: Throwable) = future.result.completeExceptionally(error)

    /** Runs [listener] on [executor] once the future completes or is cancelled. */
    fun a(listener: Runnable, executor: Executor) = future.addListener(listener, executor)
}

/** The pending future behind a completer; completes once, with a value, an error or a cancel. */
class n_2(@JvmField val result: CompletableFuture<Any?> = CompletableFuture()) : ObservableFuture,
    Future<Any?> by result {
    @JvmField
    var tag: Any? = null

    override fun addListener(listener: Runnable, executor: Executor) {
        result.whenComplete { _, _ -> executor.execute(listener) }
    }

    override fun toString() = "n_2[tag=$tag, done=$isDone]"
}
