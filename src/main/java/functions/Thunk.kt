/*
 * Wraps a piece of work so it can be stored and later run for its value.
 */
package functions

/** A block of work that gives a value. */
fun interface Thunk {
    fun invoke(): Any?
}
