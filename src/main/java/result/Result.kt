package result

/** The no-value value. */
enum class Empty { INSTANCE }

/** A failed result. */
class Failure(@JvmField val exception: Throwable)

/** What a reply hands on: a value, or a [Failure]. */
class Outcome(@JvmField val value: Any?)
