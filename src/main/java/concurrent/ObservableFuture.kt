package concurrent

import com.google.common.util.concurrent.ListenableFuture

/** A future whose listeners run on the given executor once it completes. */
interface ObservableFuture : ListenableFuture<Any?>
