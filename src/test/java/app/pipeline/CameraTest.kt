/*
 * Robolectric tests for the camera-side tasks: taking pictures through the effect pipeline,
 * releasing a session, handing image readers on, camera start-up, surface recreation, the screen
 * flash on the main looper, and ordered focus and zoom steps. Each test builds a TaggedTask around
 * the object under test and checks the future or state it leaves behind.
 */
package app.pipeline

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera2.*
import cancel.InlineExecutor
import capture.EffectNode
import common.TaggedImageReader
import core.*
import executors.SerialExecutor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import processing.SurfaceProcessor
import state.ZoomValue
import support.FutureAdapter.getFuture
import zoom.ZoomController
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Builds a request whose coordinator reaches pipeline through an effect node, with a single
     * CaptureConfig, and starts the capture at once.
     */
    private fun takePicture(pipeline: EffectNode.Pipeline?, options: Map<String, Any?>) = TaggedTask(
        TakePictureRequest(CaptureCoordinator(EffectNode(pipeline))), 7, arrayListOf(CaptureConfig(CaptureConfig.Options(options)))
    ).apply(null)

    @Test
    fun takesPictureWithFirstConfigOrFails() {
        val processor = SurfaceProcessor()
        // The renderer must be initialised first, because snapshot checks for it.
        getFuture(TaggedTask(processor, ColorRange("SDR", 8))).get()
        val pipeline = EffectNode.Pipeline(processor)
        val options = mapOf(CaptureConfig.JPEG_QUALITY to 40, CaptureConfig.ROTATION to 90)
        // The expected bytes come from calling snapshot directly with the same quality and
        // rotation, which works because the frame is blank each time.
        assertArrayEquals(processor.renderer.snapshot(40, 90), takePicture(pipeline, options).get() as ByteArray)
        // With no options, the capture is expected to use quality 100 and rotation 0.
        assertArrayEquals(processor.renderer.snapshot(100, 0), takePicture(pipeline, emptyMap()).get() as ByteArray)
        // A node with no pipeline fails before any GL work.
        assertEquals("Failed to take picture: pipeline is not ready.", failure(takePicture(null, options)).message)
        processor.release()
        // After release, the GL executor refuses the snapshot and the fallback fails the future
        // with IllegalStateException.
        assertTrue(failure(takePicture(pipeline, options)) is IllegalStateException)
    }

    @Test
    fun releasesSessionAndHandsOnWrappingReader() {
        val controller = CameraSessionController()
        val surface = SurfaceHandle()
        // Variant 14 is expected to give a future that is already done, with the session released
        // and the surface closed.
        assertTrue(TaggedTask(controller, 14, surface).apply(null).isDone)
        assertTrue(controller.state == CameraSessionController.State.RELEASED && surface.closed)
        val inner = object : ImageReaderHandle {}
        var received: ImageReaderHandle? = null
        // For both wrappers the listener is expected to receive the wrapper, not the inner reader
        // the image came from.
        for ((variant, wrapper) in listOf(1 to SafeImageReader(inner), 0 to TaggedImageReader(inner))) {
            TaggedTask(wrapper, variant, ImageAvailableListener { received = it }).onImageAvailable(inner)
            assertSame(wrapper, received)
        }
    }

    @Test
    fun initialisesCamera() {
        val context = RuntimeEnvironment.getApplication()
        // No camera is registered yet, so the look-up finds an empty list; InlineExecutor keeps
        // this on the test thread, and the message names attempt 1.
        val none = failure(getFuture(TaggedTask(CameraInitializer(InlineExecutor.INSTANCE), 0, context)))
        assertTrue(none.message!!.startsWith("Camera init failed on attempt 1"))
        val cameras = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Registers two cameras with the shadow CameraManager.
        listOf("0", "1").forEach { cameras.addCamera(it, ShadowCameraCharacteristics.newCameraCharacteristics()) }
        val initializer = CameraInitializer(Executors.newSingleThreadExecutor())
        // Here the task runs on its own thread, and get waits for it.
        getFuture(TaggedTask(initializer, 0, context)).get()
        // The ids come back in the order they were registered.
        assertEquals(listOf("0", "1"), initializer.cameraIds)
    }

    @Test
    fun keepsCompleterForSurfaceRecreation() {
        val request = SurfaceRequest(ColorRange("SDR", 8))
        val completer = AtomicReference<Any?>()
        // The completer is handed out through the AtomicReference instead of being completed at
        // once, and the future's tag carries the request's hash code.
        val future = getFuture(TaggedTask(request, 2, completer))
        assertTrue(future.toString().contains("SurfaceRequest-surface-recreation(${request.hashCode()})"))
        (completer.get() as Completer<Any?>).set("surface")
        // Setting the stored completer later completes the future with that value.
        assertEquals("surface", future.get())
    }

    @Test
    fun startsScreenFlashOnMainThread() {
        val pipeline = CapturePipeline(Executors.newSingleThreadScheduledExecutor())
        // The flash is started through the main looper, which runs nothing until idle is called,
        // so the future is still pending here.
        val future = getFuture(TaggedTask(pipeline, 15, AtomicReference<Any?>()))
        assertFalse(future.isDone)
        // Running the queued main-thread task turns the flash on and completes the future.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(future.isDone && pipeline.screenFlashOn)
    }

    @Test
    fun startsFocusAndSetsZoomInOrder() {
        val focus = FocusController(Executors.newSingleThreadExecutor())
        val action = FocusAction()
        // get waits for the focus executor's thread to store the action.
        getFuture(TaggedTask(focus, 17, action)).get()
        assertSame(action, focus.focusAction)
        val queued = ArrayList<Runnable>()
        // The zoom controller's executor is a SerialExecutor over a list, so queued tasks run only
        // when the test runs them.
        val zoom = ZoomController(SerialExecutor { queued.add(it) })
        val last = ZoomValue(2f)
        val first = getFuture(TaggedTask(zoom, 3, ZoomValue(1f)))
        val second = getFuture(TaggedTask(zoom, 3, last))
        // Only the first zoom has reached the list, because the second waits on the first's
        // future. Running the first completes it and passes the second to the list at index 1,
        // while the first entry stays in place.
        queued.single().run()
        assertTrue(first.isDone && !second.isDone)
        // Running the second entry sets the zoom to the last value.
        queued.removeAt(1).run()
        assertTrue(second.isDone && zoom.zoom === last)
    }
}
