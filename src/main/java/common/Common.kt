/*
 * Builds TransportContext values step by step, and wraps image readers with a tag.
 */
package common

import core.ImageReaderHandle
import priority.EventPriority
import transport.TransportContext

/** An image reader that tags the images of the [reader] it wraps. */
class TaggedImageReader(@JvmField val reader: ImageReaderHandle) : ImageReaderHandle

class TransportContextBuilder {
    /**
     * Set only through setBackendName; calling build before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backendName: String

    @JvmField
    var priority = EventPriority.DEFAULT

    @JvmField
    var extras = ""

    fun setBackendName(name: String) = apply { backendName = name }

    fun build() = TransportContext(backendName, priority, extras)
}
