/*
 * Holds the current zoom ratio, replaced whole each time it is set.
 */
package zoom

import state.ZoomValue
import java.util.concurrent.Executor

/** Holds the zoom, set on [executor]. */
class ZoomController(@JvmField val executor: Executor) {
    @JvmField
    var zoom: ZoomValue? = null
}
