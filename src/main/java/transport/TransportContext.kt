/*
 * Names where events go and at what priority, built directly or through a fresh
 * TransportContextBuilder.
 */
package transport

import common.TransportContextBuilder
import priority.EventPriority

/** Where and how events are sent: a backend, a priority and the backend's extras. */
class TransportContext(@JvmField val backendName: String, @JvmField val priority: EventPriority, @JvmField val extras: String) {
    companion object {
        fun builder() = TransportContextBuilder()
    }
}
