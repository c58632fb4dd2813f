/*
 * Bridges the androidx CallbackToFutureAdapter to ObservableFuture, and supplies a main-thread
 * executor and a debug logger.
 */
package support

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import concurrent.ObservableFuture
import java.util.concurrent.Executor

object FutureAdapter {
    /** [CallbackToFutureAdapter.getFuture] as an [ObservableFuture]. */
    fun getFuture(resolver: CallbackToFutureAdapter.Resolver<Any?>): ObservableFuture = CallbackToFutureAdapter.getFuture(resolver)
        .let { object : ObservableFuture, ListenableFuture<Any?> by it { override fun toString() = it.toString() } }
}

object CameraExecutors {
    /** Posts each task to the main looper. */
    fun mainThreadExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object Logger {
    /**
     * Writes at debug level through Log.d.
     */
    fun debug(tag: String, message: String) = Log.d(tag, message)
}
