// Stand-in for Sentry's Android gesture listener (sentry-android is not served here): a binds a
// transaction to a scope that has none; d clears the scope's transaction when it is the active one.
package io.sentry.android.core.internal.gestures

import io.sentry.IScope
import io.sentry.ITransaction

/**
 * Sentry's own listener takes constructor arguments, but this stub's constructor takes none.
 */
class SentryGestureListener {
    @JvmField
    var activeTransaction: ITransaction? = null

    companion object {
        @JvmStatic
        fun a(scope: IScope, transaction: ITransaction, listener: SentryGestureListener) {
            if (scope.transaction == null) scope.setTransaction(transaction)
        }

        @JvmStatic
        fun d(scope: IScope, transaction: ITransaction?, listener: SentryGestureListener) {
            if (transaction == listener.activeTransaction) scope.clearTransaction()
        }
    }
}
