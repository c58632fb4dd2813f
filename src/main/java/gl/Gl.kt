/*
 * Renderer state for frame processing. At init, GlRenderer records its GL thread and builds a
 * Program for the current input format; applyProgram rebuilds that program, and snapshot turns a
 * blank bitmap into JPEG bytes. GlChecks holds the two preconditions callers enforce: the
 * initialised flag matching what is expected, and running on the recorded GL thread. init must
 * come before snapshot, which fails otherwise.
 */
package gl

import android.graphics.Bitmap
import android.graphics.Matrix
import app.pipeline.ColorRange
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

enum class InputFormat { DEFAULT, YUV }

object GlChecks {
    /**
     * Fails with IllegalStateException unless the flag equals expected, so callers can require
     * either state: false before init, true after.
     */
    fun checkInitialized(initialized: AtomicBoolean, expected: Boolean) =
        check(initialized.get() == expected) { "Renderer initialized is not $expected" }

    /**
     * Compares identity with the thread that init recorded; any other thread fails.
     */
    fun checkGlThread(glThread: Thread) = check(Thread.currentThread() === glThread) { "Not on the GL thread" }
}

/** A shader program for one input format. */
class Program(@JvmField val inputFormat: InputFormat)

/** Stand-in for the OpenGL renderer (no GL here): it keeps its state and renders blank frames. */
class GlRenderer {
    /**
     * Atomic, so a value set on the GL thread is seen by readers on other threads.
     */
    @JvmField
    val initialized = AtomicBoolean(false)

    /**
     * Null until init runs.
     */
    @JvmField
    var glThread: Thread? = null

    /**
     * Read whenever a program is built; it stays DEFAULT unless something assigns it.
     */
    @JvmField
    var inputFormat = InputFormat.DEFAULT

    @JvmField
    var currentProgram: Program? = null

    /** On the GL thread: records it, builds the program, marks the renderer initialized. */
    fun init(colorRange: ColorRange) {
        // Records the calling thread, so init must run on the thread that later checks expect.
        glThread = Thread.currentThread()
        // The program matches inputFormat as it stands at this moment.
        currentProgram = Program(inputFormat)
        initialized.set(true)
    }

    /** Replaces [program] with the one for the current input format. */
    fun applyProgram(program: Program?) {
        // Always builds a fresh Program from inputFormat, even when the format is unchanged.
        currentProgram = Program(inputFormat)
    }

    /** A blank frame as JPEG at [jpegQuality], turned by [rotation] degrees. */
    fun snapshot(jpegQuality: Int, rotation: Int): ByteArray {
        // Throws IllegalStateException before init.
        GlChecks.checkInitialized(initialized, true)
        // A blank 4 by 2 frame, so repeated calls with the same arguments give matching bytes, as
        // CameraTest expects.
        val frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        // With 90 degrees the result is 2 wide and 4 tall; createBitmap shifts the rotated frame
        // back into view.
        val rotated = Bitmap.createBitmap(frame, 0, 0, 4, 2, Matrix().apply { postRotate(rotation.toFloat()) }, false)
        // Quality follows Bitmap.compress, from 0 to 100.
        return ByteArrayOutputStream().also { rotated.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }.toByteArray()
    }
}
