package functions

import kotlin.jvm.internal.j_2

/** A block of work that gives a value. */
fun interface Thunk : j_2 {
    fun invoke(): Any?
}
