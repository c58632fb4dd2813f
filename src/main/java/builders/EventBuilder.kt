/*
 * Turns a stored Event back into a builder so metadata can be added before a new Event is built,
 * with the payload carried over unchanged.
 */
package builders

/** A stored event: its [payload] and its [metadata]. */
class Event(@JvmField val payload: String, @JvmField val metadata: Map<String, String>) {
    fun toBuilder() = EventBuilder(payload, metadata)
}

class EventBuilder(private val payload: String, metadata: Map<String, String>) {
    /**
     * A copy, so addMetadata never changes the map of the event or caller that supplied it; a key
     * already present is overwritten.
     */
    private val metadata = HashMap(metadata)

    fun addMetadata(key: String, value: String) = apply { metadata[key] = value }

    fun build() = Event(payload, metadata)
}
