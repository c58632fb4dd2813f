/*
 * Core camera types: capture options read by key with a fallback, image and surface handles, and
 * PendingAction, which runs a block and moves its value or error into a Completer. PendingAction
 * is the Runnable handed to an executor. When it is given a cancel flag, it checks that flag
 * before the block, so work whose future was dropped never starts.
 */
package core

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.pipeline.ColorRange
import functions.Thunk
import processing.SurfaceProcessor
import java.util.concurrent.atomic.AtomicBoolean

/** A capture's settings, read from its [implementationOptions]. */
class CaptureConfig(@JvmField val implementationOptions: Options) {
    class Options(private val values: Map<String, Any?>) {
        /**
         * Tells a missing key from one stored as null: with rotation mapped to null and a fallback
         * of 0 the result is null, and only an absent key gives 0.
         */
        fun retrieveOption(key: String, valueIfMissing: Any?) = if (key in values) values[key] else valueIfMissing
    }

    companion object {
        /**
         * Option keys under which a capture's JPEG quality and rotation are looked up.
         */
        const val JPEG_QUALITY = "jpegQuality"
        const val ROTATION = "rotation"
    }
}

/** Told when an image is available in a reader. */
fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderHandle)
}

/** A source of camera images. */
interface ImageReaderHandle

/** A surface that frames are drawn into. */
open class SurfaceHandle {
    @JvmField
    var closed = false

    fun close() {
        // Only the flag changes, and closing again is harmless.
        closed = true
    }
}

/** A surface closed before a session could use it; keeps that [surface]. */
class SurfaceClosedException(message: String, @JvmField val surface: SurfaceHandle) : Exception(message)

/** A request to take a picture through [coordinator]. */
class TakePictureRequest(@JvmField val coordinator: Any)

/** Completes [completer] with its work's value (a block, or a renderer init); skipped once [cancelled]. */
class PendingAction(private val cancelled: AtomicBoolean?, private val completer: Completer<Any?>, private val block: Thunk) : Runnable {
    /**
     * Runs renderer.init with the range and has no cancel flag; init returns nothing, so the
     * completer gets Unit.
     */
    constructor(processor: SurfaceProcessor, colorRange: ColorRange, completer: Completer<Any?>) :
        this(null, completer, Thunk { processor.renderer.init(colorRange) })

    override fun run() {
        // With no flag the action always runs; once the flag is set it returns without running the
        // block or touching the completer.
        if (cancelled?.get() == true) return
        try {
            // The block's value becomes the result, and an Exception from it fails the completer
            // instead of reaching the executor's thread.
            completer.set(block.invoke())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
