/*
 * Collects the camera pipeline's small value types and the start-up task that finds the cameras.
 * InitTask asks CameraManager for its id list, stores it in CameraInitializer and completes the
 * completer with null. On an empty list or any exception it instead fails the completer with an
 * IllegalStateException that names the attempt and the time since startMillis. ColorRange holds
 * the one rule about dynamic ranges, whether a range is ten-bit HDR, and the remaining classes
 * only carry their fields between callers.
 */
package app.pipeline

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import core.ImageReaderHandle
import core.SurfaceHandle
import java.util.concurrent.Executor

/** Told when a surface's transformation changes. */
fun interface TransformationInfoListener {
    fun onTransformationInfoUpdate(info: TransformationInfo)
}

class TransformationInfo(@JvmField val hasCameraTransform: Boolean)

/** A dynamic range: [encoding] ("SDR", "HLG" ...) and [bitDepth]. */
class ColorRange(@JvmField val encoding: String, @JvmField val bitDepth: Int) {
    /**
     * True only when the encoding is not exactly "SDR" and the depth is exactly 10: ("HLG", 10)
     * gives true, ("SDR", 10) gives false and ("HLG", 8) gives false; the string compare is case
     * sensitive.
     */
    fun isTenBitHdr() = encoding != "SDR" && bitDepth == 10
}

/** A request for a surface in [dynamicRange]. */
class SurfaceRequest(@JvmField val dynamicRange: ColorRange)

/** Takes pictures through [effectNode]. */
class CaptureCoordinator(@JvmField val effectNode: Any)

typealias ManagedSurface = SurfaceHandle

/** An image reader that guards the [reader] it wraps. */
class SafeImageReader(@JvmField val reader: ImageReaderHandle) : ImageReaderHandle

/** A focus and metering action. */
class FocusAction

/** Sets the camera up on [cameraExecutor]; [cameraIds] holds the cameras found. */
class CameraInitializer(@JvmField val cameraExecutor: Executor) {
    /**
     * Empty until an InitTask succeeds, which replaces the whole list rather than adding to it.
     */
    @JvmField
    var cameraIds: List<String> = emptyList()
}

/** Reads the camera ids into [initializer]; fails [completer] when there is none or the look-up throws. */
class InitTask(
    private val initializer: CameraInitializer, private val context: Context, executor: Executor,
    private val attempt: Int, private val completer: Completer<Any?>, private val startMillis: Long
) : Runnable {
    /**
     * Every path ends by completing the completer once, with null on success or with the wrapped
     * error.
     */
    override fun run() {
        try {
            // Any throw here, such as the manager refusing access, is caught below and becomes a
            // failed completer.
            val ids = (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList
            // An empty id list throws IllegalStateException, which the catch wraps like any other
            // error.
            check(ids.isNotEmpty()) { "No camera found" }
            // The ids are stored before the completer is set, so whoever waits on the future
            // already sees them.
            initializer.cameraIds = ids.toList()
            completer.set(null)
        } catch (e: Exception) {
            // startMillis must also come from elapsedRealtime for the difference to mean anything:
            // a start at 1000 and a failure at 1250 report 250 ms.
            val elapsed = SystemClock.elapsedRealtime() - startMillis
            // The original exception is kept as the cause.
            completer.setException(IllegalStateException("Camera init failed on attempt $attempt after $elapsed ms", e))
        }
    }
}

object StringConcat {
    /**
     * Joins each part's string form with no separator, so of(1, null, "a") gives "1nulla".
     */
    fun of(vararg parts: Any?) = parts.joinToString("")
}
