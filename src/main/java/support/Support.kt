package support

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.concurrent.futures.*
import concurrent.ObservableFuture
import java.util.concurrent.Executor

object FutureAdapter {
    /** Hands a new future's completer to [resolver] at once; a throw from it fails the future. */
    fun getFuture(resolver: l_2): ObservableFuture {
        val future = n_2()
        val completer = k_2(future)
        try {
            future.tag = resolver.b(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return future
    }
}

object CameraExecutors {
    /** Posts each task to the main looper. */
    fun mainThreadExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object Logger {
    fun debug(tag: String, message: String) = Log.d(tag, message)
}
