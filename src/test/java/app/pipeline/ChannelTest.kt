/*
 * Robolectric tests for turning channel replies into Outcome values and for binding a gesture's
 * Sentry transaction to a scope. Replies go through TaggedTask.reply with the channel name
 * "camera". The gesture tests check which transaction a scope holds after the listener's task
 * runs.
 */
package app.pipeline

import channel.ReplyCallback
import io.sentry.*
import io.sentry.android.core.internal.gestures.SentryGestureListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pigeon.ChannelError
import result.*

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    // Captures the Outcome the callback receives and returns its value.
    private fun reply(variant: Int, reply: Any?): Any? {
        var outcome: Outcome? = null
        TaggedTask(ReplyCallback { outcome = it }, variant, "camera").reply(reply)
        return outcome!!.value
    }

    // Reads a failed outcome's ChannelError as its code, message and details.
    private fun error(value: Any?) = ((value as Failure).exception as ChannelError).let { listOf(it.code, it.message, it.details) }

    @Test
    fun repliesWithNoValueOrBoolean() {
        // With variant 20, a list holding only null gives Empty.INSTANCE; with 0 the same reply is
        // a failure with code "null-error", while a list holding true gives true.
        assertSame(Empty.INSTANCE, reply(20, listOf(null)))
        assertEquals(true, reply(0, listOf(true)))
        assertEquals("null-error", error(reply(0, listOf(null)))[0])
        for (variant in listOf(20, 0)) {
            // For both variants a three-element list becomes a ChannelError of code, message and
            // details, and a reply that is not a list becomes a "channel-error" naming the
            // channel.
            assertEquals(listOf("code", "message", "details"), error(reply(variant, listOf("code", "message", "details"))))
            assertEquals(listOf("channel-error", "Unable to establish connection on channel: 'camera'.", ""), error(reply(variant, "lost")))
        }
    }

    // A real tracer for the gesture, and a no-op transaction as an unrelated one.
    private val gesture = SentryTracer(TransactionContext("tap", "ui.action"), NoOpScopes.getInstance())
    private val other = NoOpTransaction.getInstance()
    // The listener's active transaction is the gesture's.
    private val listener = SentryGestureListener().apply { activeTransaction = gesture }

    // A fresh scope holding transaction, or none.
    private fun scope(transaction: ITransaction?) = Scope(SentryOptions()).apply { setTransaction(transaction) }

    @Test
    fun bindsAndClearsGestureTransaction() {
        // Running the task binds the gesture to a scope that has no transaction, but leaves a
        // scope that already holds another one untouched.
        assertSame(gesture, scope(null).also { TaggedTask(listener, 0, gesture).run(it) }.transaction)
        assertSame(other, scope(other).also { TaggedTask(listener, 0, gesture).run(it) }.transaction)
        // Inside withTransaction, the task clears the scope's transaction only when it is the
        // gesture's, and leaves any other in place.
        assertNull(scope(gesture).also { it.withTransaction(TaggedTask(listener, 0, it)) }.transaction)
        assertSame(other, scope(other).also { it.withTransaction(TaggedTask(listener, 0, it)) }.transaction)
    }
}
