/*
 * Robolectric tests that renderer set-up and the choice of shader input format happen on the
 * processor's GL thread. init runs the renderer set-up for a ten-bit HLG range, and update sends a
 * transformation change for a surface request. updateOnGl runs that update on the GL thread with
 * an empty fallback and returns its future.
 */
package app.pipeline

import effects.DualSurfaceProcessor
import functions.Thunk
import gl.InputFormat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import processing.SurfaceProcessor
import support.FutureAdapter.getFuture
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class GlTest {
    // Shared processor for the format test.
    private val processor = SurfaceProcessor()

    private fun init(processor: SurfaceProcessor) = getFuture(TaggedTask(processor, ColorRange("HLG", 10)))

    private fun update(range: ColorRange, cameraTransform: Boolean) =
        TaggedTask(processor, 0, SurfaceRequest(range)).onTransformationInfoUpdate(TransformationInfo(cameraTransform))

    /** The update, run on the processor's GL thread. */
    private fun updateOnGl(range: ColorRange, cameraTransform: Boolean) =
        getFuture(TaggedTask(Executor { processor.executeSafely(it) {} }, Thunk { update(range, cameraTransform) }))

    @Test
    fun initialisesRendererOnGlThread() {
        val dual = DualSurfaceProcessor()
        // The init future's tag names the renderer set-up.
        assertTrue(init(dual).toString().contains("Init GlRenderer"))
        for (processor in listOf(processor, dual)) {
            init(processor).get()
            // Works for the dual-input subclass too, and the renderer records the thread named GL.
            assertTrue(processor.renderer.initialized.get())
            assertEquals("GL", processor.renderer.glThread!!.name)
        }
    }

    @Test
    fun choosesInputFormatOnTransformationUpdate() {
        val hdr = ColorRange("HLG", 10)
        // Before init, the update fails with IllegalStateException from the initialised check.
        assertTrue(failure(updateOnGl(hdr, true)) is IllegalStateException)
        init(processor).get()
        // After init, calling from the test thread fails the GL thread check.
        assertThrows(IllegalStateException::class.java) { update(hdr, true) }
        updateOnGl(hdr, true).get()
        // Ten-bit HLG with a camera transform selects the YUV program.
        val program = processor.renderer.currentProgram!!
        assertEquals(InputFormat.YUV, program.inputFormat)
        updateOnGl(hdr, true).get()
        // Sending the same update again keeps the same Program object rather than building a new
        // one.
        assertSame(program, processor.renderer.currentProgram)
        // HDR without a camera transform, or SDR at ten bits with one, goes back to DEFAULT.
        for ((range, cameraTransform) in listOf(hdr to false, ColorRange("SDR", 10) to true)) {
            updateOnGl(range, cameraTransform).get()
            assertEquals(InputFormat.DEFAULT, processor.renderer.currentProgram!!.inputFormat)
        }
    }
}
