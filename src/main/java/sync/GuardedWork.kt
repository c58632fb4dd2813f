/*
 * Work that a caller runs inside some guard and whose value it hands back.
 */
package sync

/** Work run under a guard, such as a database transaction. */
fun interface GuardedWork {
    fun perform(): Any?
}
