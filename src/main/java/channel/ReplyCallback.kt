/*
 * Hands the outcome of a channel call back to its caller.
 */
package channel

import result.Outcome

/** Receives the outcome of a channel call. */
fun interface ReplyCallback {
    fun invoke(outcome: Outcome)
}
