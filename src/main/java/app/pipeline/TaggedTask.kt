/*
 * Routes many small callbacks through one class. Each instance holds a variant number and two
 * captured values, and every interface method casts those values to the types that its branch
 * expects. apply and attachCompleter turn camera, surface-processing, focus and zoom work into
 * futures. applyOn and perform do database work on an event store, reply turns channel replies
 * into Outcome values, and the remaining methods forward to a captured listener. A target or
 * argument that does not match the variant fails the unchecked cast with ClassCastException when
 * the method runs.
 */
package app.pipeline

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock

import builders.EventBuilder
import camera2.CameraSessionController
import camera2.CapturePipeline
import camera2.FocusController
import camera2.SyncCaptureSession
import cancel.CancelFlagTask
import cancel.InlineExecutor
import capture.EffectNode
import channel.ReplyCallback
import com.google.android.gms.internal.mlkit_vision_face_bundled.a0_2
import common.TaggedImageReader
import common.TransportContextBuilder
import concurrent.ObservableFuture
import core.CaptureConfig
import core.ImageAvailableListener
import core.ImageReaderHandle
import core.PendingAction
import core.SurfaceClosedException
import core.SurfaceHandle
import core.TakePictureRequest
import effects.DualSurfaceProcessor
import eventstore.DatabaseFunction
import eventstore.EventStore
import eventstore.Metadata
import eventstore.PersistedEventRecord
import executors.SerialExecutor
import functions.Thunk
import futures.AsyncTransform
import futures.FutureUtils
import futures.ImmediateResult
import futures.TimeoutResolver
import gl.GlChecks
import gl.InputFormat
import io.flutter.plugin.common.BasicMessageChannel
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import logging.DropReason
import pigeon.ChannelError
import priority.EventPriority
import processing.SnapshotResolver
import processing.SurfaceProcessor
import result.Empty
import result.Failure
import result.Outcome
import scheduling.FallbackAction
import scheduling.Uploader
import support.CameraExecutors
import support.FutureAdapter
import support.Logger
import state.ZoomValue
import sync.GuardedWork
import tasks.CompleterTask
import transport.TransportContext
import zoom.ZoomController

import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback implementation; [variant] selects which behaviour each callback method runs,
 * using [target] and [argument] as its captured values.
 */
class TaggedTask : androidx.concurrent.futures.CallbackToFutureAdapter.Resolver<Any?>, ImageAvailableListener, TransformationInfoListener,
    AsyncTransform, GuardedWork, DatabaseFunction, Scope.IWithTransaction, ScopeCallback,
    BasicMessageChannel.Reply<Any?> {
    /**
     * Picks the branch inside each override. The fixed-variant constructors set 5, 6 or 13, while
     * the general constructor accepts any number, and numbers a method does not match fall to its
     * else branch.
     */
    @JvmField
    val variant: Int
    /**
     * First captured value, usually the object whose members the chosen branch reads or calls; its
     * concrete type depends on variant.
     */
    @JvmField
    val target: Any?
    @JvmField
    val argument: Any?

    constructor(surfaceProcessor: SurfaceProcessor, colorRange: ColorRange) {
        // Variant 5 makes attachCompleter queue renderer initialisation on this SurfaceProcessor
        // with the given colour range.
        this.variant = 5
        this.target = surfaceProcessor
        this.argument = colorRange
    }

    /**
     * Variant 6 does the same as variant 5, but on a DualSurfaceProcessor.
     */
    constructor(surfaceProcessor: DualSurfaceProcessor, colorRange: ColorRange) {
        this.variant = 6
        this.target = surfaceProcessor
        this.argument = colorRange
    }

    /**
     * The caller must pair target and argument with the types the chosen variant casts to, because
     * nothing checks them until a method runs.
     */
    constructor(target: Any?, variant: Int, argument: Any?) {
        this.variant = variant
        this.target = target
        this.argument = argument
    }

    /**
     * Variant 13 makes attachCompleter run block on executor, with a cancellation flag shared with
     * the completer.
     */
    constructor(executor: Executor, block: Thunk) {
        this.variant = 13
        this.target = executor
        this.argument = block
    }

    /**
     * Variant 7 builds a snapshot future, 14 releases a camera session, 16 puts a timeout on a
     * pending future, and any other variant checks the surface list passed in as input.
     */
    override fun apply(input: Any?): ObservableFuture {
        when (variant) {
            7 -> {
                val request = target as TakePictureRequest
                val captureConfigs = argument as ArrayList<*>
                val coordinator = request.coordinator as CaptureCoordinator
                // Quality and rotation are read only from the first capture config, with 100 and 0
                // given to retrieveOption as defaults.
                val jpegQuality = (captureConfigs[0] as CaptureConfig).implementationOptions
                    .retrieveOption(CaptureConfig.JPEG_QUALITY, 100) as Int?
                Objects.requireNonNull(jpegQuality)
                val rotation = (captureConfigs[0] as CaptureConfig).implementationOptions
                    .retrieveOption(CaptureConfig.ROTATION, 0) as Int?
                Objects.requireNonNull(rotation)
                val pipeline = (coordinator.effectNode as EffectNode).pipeline
                val future: ObservableFuture
                // With no pipeline on the effect node this returns an already-failed result
                // instead of throwing, so callers see the error through the future.
                if (pipeline != null) {
                    val processor = pipeline.processor as SurfaceProcessor
                    future = FutureUtils.nonCancellationPropagating(
                        FutureAdapter.getFuture(SnapshotResolver(processor, jpegQuality!!, rotation!!))
                    )
                } else {
                    val error = Exception("Failed to take picture: pipeline is not ready.")
                    future = ImmediateResult(1, error)
                }
                return future
            }

            14 -> {
                val controller = target as CameraSessionController
                val surface: SurfaceHandle = argument as ManagedSurface
                // prepareRelease runs before the surface is closed, and release comes last; its
                // returned future is what the caller waits on.
                controller.prepareRelease()
                surface.close()
                return controller.release()
            }

            16 -> {
                val pipeline = target as CapturePipeline
                val pendingFuture = argument as androidx.concurrent.futures.ResolvableFuture<*>
                // Three seconds becomes 3000 ms, which TimeoutResolver applies to the pending
                // future using the pipeline's scheduler.
                val timeoutMillis = TimeUnit.SECONDS.toMillis(3L)
                val scheduler: ScheduledExecutorService = pipeline.scheduler
                return FutureAdapter.getFuture(TimeoutResolver(pendingFuture, scheduler, timeoutMillis, 0))
            }

            else -> {
                val session = target as SyncCaptureSession
                val configList = argument as ArrayList<*>
                val surfaceList = input as List<*>
                Logger.debug("SyncCaptureSessionBase", "[" + session + "] getSurface done with results: " + surfaceList)
                val syncCaptureTasks: ImmediateResult
                // An empty list fails with IllegalArgumentException. A null entry marks a closed
                // surface, and its index picks the matching config: results [s0, null] report
                // configList[1]. indexOf finds only the first null. Otherwise the list passes
                // through as an immediate success.
                if (surfaceList.isEmpty()) {
                    val error = IllegalArgumentException("Unable to open capture session without surfaces")
                    syncCaptureTasks = ImmediateResult(1, error)
                } else if (surfaceList.contains(null)) {
                    val closed = SurfaceClosedException("Surface closed", configList[surfaceList.indexOf(null)] as SurfaceHandle)
                    syncCaptureTasks = ImmediateResult(1, closed)
                } else {
                    syncCaptureTasks = FutureUtils.immediateFuture(surfaceList)
                }
                return syncCaptureTasks
            }
        }
    }

    /**
     * Loads up to loadBatchSize events for the context's own priority. It then fills the remaining
     * room from the other priorities in enum order, with the same backend name and extras, and
     * finally attaches stored metadata to each loaded event.
     */
    override fun applyOn(input: Any?): Any? {
        val store = target as EventStore
        val context = argument as TransportContext
        val db = input as SQLiteDatabase
        val config = store.config
        val events = store.loadEvents(db, context, config.loadBatchSize)
        for (priority in EventPriority.values()) {
            if (priority != context.priority) {
                // With a batch size of 200 and 150 events loaded, 50 more may come from the next
                // priority; once the list reaches the limit, the loop stops.
                val count = config.loadBatchSize - events.size
                if (count <= 0) {
                    break
                }
                val builder: TransportContextBuilder = TransportContext.builder()
                builder.setBackendName(context.backendName)
                builder.priority = priority
                builder.extras = context.extras
                events.addAll(store.loadEvents(db, builder.build(), count))
            }
        }
        val hashMap = HashMap<Long, MutableSet<Metadata>>()
        // Builds a selection from the loaded ids, such as event_id IN (3,7,9), with commas only
        // between ids.
        val sb = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            sb.append(events[i].id)
            if (i < events.size - 1) {
                sb.append(',')
            }
        }
        val selection = sb.append(')')
        val query: Cursor = db.query(
            "event_metadata", arrayOf("event_id", "name", "value"), selection.toString(),
            null, null, null, null
        )
        // The cursor is closed in finally even if reading a row throws.
        try {
            while (query.moveToNext()) {
                val row = query.getLong(0)
                // Groups the metadata rows by event id, creating each id's set the first time that
                // id is seen.
                var hashSet = hashMap[row]
                if (hashSet == null) {
                    hashSet = HashSet()
                    hashMap[row] = hashSet
                }
                hashSet.add(Metadata(query.getString(1), query.getString(2)))
            }
        } finally {
            query.close()
        }
        // Events with no metadata rows stay as loaded. The others are rebuilt with every metadata
        // pair added and replaced in place with the same id and transport context, so list order
        // is unchanged.
        val listIterator = events.listIterator()
        while (listIterator.hasNext()) {
            val record = listIterator.next()
            val eventId = record.id
            if (!hashMap.containsKey(eventId)) {
                continue
            }
            val eventBuilder: EventBuilder = record.event.toBuilder()
            for (metadata in hashMap[eventId]!!) {
                eventBuilder.addMetadata(metadata.key, metadata.value)
            }
            val transportContext = record.transportContext
            val event = eventBuilder.build()
            listIterator.set(PersistedEventRecord(eventId, transportContext, event))
        }
        return events
    }

    /**
     * Ignores the reader passed in and forwards the captured reader to the captured listener.
     * Variant 1 expects a SafeImageReader, every other variant a TaggedImageReader.
     */
    override fun onImageAvailable(reader: ImageReaderHandle) {
        when (variant) {
            1 -> {
                val source = target as SafeImageReader
                val listener = argument as ImageAvailableListener
                listener.onImageAvailable(source)
            }

            else -> {
                val source = target as TaggedImageReader
                val listener = argument as ImageAvailableListener
                listener.onImageAvailable(source)
            }
        }
    }

    /**
     * Passes the captured scope, the received transaction and the captured listener instance to a
     * static helper on the listener class.
     */
    override fun accept(transaction: ITransaction?) {
        val listenerInstance = target as SentryGestureListener
        SentryGestureListener.d(argument as IScope, transaction, listenerInstance)
    }

    /**
     * Each branch stores the completer or hands it to queued work, so that something else can
     * finish the future later. The returned label names the operation, except for variant 13,
     * which returns Empty.
     */
    override fun attachCompleter(completer: androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (variant) {
            0 -> {
                val initializer = target as CameraInitializer
                val context = argument as Context
                val executor = initializer.cameraExecutor
                // The elapsed-realtime reading is taken before the init task is queued and is
                // passed to it along with the completer.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                executor.execute(InitTask(initializer, context, executor, 1, completer, elapsedRealtime))
                return "CameraX initInternal"
            }

            2 -> {
                val request = target as SurfaceRequest
                (argument as AtomicReference<Any?>).set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }

            5 -> {
                val surfaceProcessor = target as SurfaceProcessor
                val colorRange = argument as ColorRange
                // executeSafely receives the pending init work together with a FallbackAction.
                surfaceProcessor.executeSafely(PendingAction(surfaceProcessor, colorRange, completer), FallbackAction(3))
                return "Init GlRenderer"
            }

            6 -> {
                val surfaceProcessor = target as DualSurfaceProcessor
                val colorRange = argument as ColorRange
                surfaceProcessor.executeSafely(PendingAction(surfaceProcessor, colorRange, completer), FallbackAction(3))
                return "Init GlRenderer"
            }

            13 -> {
                val executor = target as Executor
                val block = argument as Thunk
                // The same flag goes to the CancelFlagTask registered as the cancellation
                // listener, which runs on the inline executor, and to the PendingAction that runs
                // block, so both work on one shared state.
                val cancelled = AtomicBoolean(false)
                completer.addCancellationListener(CancelFlagTask(cancelled, 1), InlineExecutor.INSTANCE)
                executor.execute(PendingAction(cancelled, completer, block))
                return Empty.INSTANCE
            }

            15 -> {
                val pipeline = target as CapturePipeline
                val pending = argument as AtomicReference<*>
                // The work is posted to the main-thread executor rather than run on the calling
                // thread.
                CameraExecutors.mainThreadExecutor().execute(CompleterTask(pipeline, pending, completer, 1))
                return "OnScreenFlashStart"
            }

            17 -> {
                val focusController = target as FocusController
                val focusAction = argument as FocusAction
                // The focus request runs on the focus controller's own executor, which gets the
                // completer and the action.
                focusController.executor.execute(CompleterTask(focusController, completer, focusAction, 2))
                return "startFocusAndMetering"
            }

            else -> {
                val zoomController = target as ZoomController
                val zoomValue = argument as ZoomValue
                (zoomController.executor as SerialExecutor).execute(CompleterTask(zoomController, completer, zoomValue, 3))
                return "setZoomRatio"
            }
        }
    }

    /**
     * Variant 8 deletes events by id; any other variant records dropped-event counts for each log
     * source.
     */
    override fun perform(): Any? {
        when (variant) {
            8 -> {
                val uploader = target as Uploader
                val eventIds = argument as Iterable<*>
                val store = uploader.eventStore as EventStore
                // The statement is built and executed only when at least one id exists, so an
                // empty id list never reaches SQL.
                if (eventIds.iterator().hasNext()) {
                    val statement = "DELETE FROM events WHERE _id in " + EventStore.toIdList(eventIds)
                    store.getDatabase().compileStatement(statement).execute()
                }
                return null
            }

            else -> {
                val uploader = target as Uploader
                // Each map entry maps a log-source name to an Int count, which is widened to Long;
                // {"src": 3} records three dropped events for src.
                for (entry in (argument as HashMap<*, *>).entries) {
                    val healthStore = uploader.clientHealthStore
                    val count = (entry.value as Int).toLong()
                    val logSource = entry.key as String
                    (healthStore as EventStore).recordDroppedEvents(count, DropReason.INVALID_PAYLOD, logSource)
                }
                return null
            }
        }
    }

    /**
     * The renderer's input format becomes YUV only when the request uses ten-bit HDR and the
     * update carries a camera transform; otherwise the default format is used.
     */
    override fun onTransformationInfoUpdate(info: TransformationInfo) {
        val surfaceProcessor = target as SurfaceProcessor
        val request = argument as SurfaceRequest
        val format: InputFormat
        if (request.dynamicRange.isTenBitHdr() && info.hasCameraTransform) {
            format = InputFormat.YUV
        } else {
            format = InputFormat.DEFAULT
        }
        val renderer = surfaceProcessor.renderer
        // The renderer must already be initialised and this must run on its GL thread. Both are
        // checked before any program state is touched.
        GlChecks.checkInitialized(renderer.initialized, true)
        GlChecks.checkGlThread(renderer.glThread as Thread)
        // The program is applied again only when the format actually changes, so repeated updates
        // with the same format leave the renderer alone.
        if (renderer.inputFormat != format) {
            renderer.inputFormat = format
            renderer.applyProgram(renderer.currentProgram)
        }
    }

    /**
     * Turns a channel reply into an Outcome for the captured callback. A list with more than one
     * element is read as an error code, message and details. A reply that is not a list means the
     * channel could not be reached.
     */
    override fun reply(reply: Any?) {
        when (variant) {
            20 -> {
                val source = target as ReplyCallback
                val channelName = argument as String
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val errorCode = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        val failure: Failure = a0_2.a(ChannelError(errorCode, message, details))
                        source.invoke(Outcome(failure))
                    } else {
                        // For variant 20, a list of zero or one elements counts as success with no
                        // value.
                        source.invoke(Outcome(Empty.INSTANCE))
                    }
                } else {
                    // The channel name is quoted in the message: channel x gives "Unable to
                    // establish connection on channel: 'x'."
                    val message = StringConcat.of("Unable to establish connection on channel: '", channelName, "'.")
                    val failure: Failure = a0_2.a(ChannelError("channel-error", message, ""))
                    source.invoke(Outcome(failure))
                }
            }

            else -> {
                val source = target as ReplyCallback
                val channelName = argument as String
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val errorCode = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        val failure: Failure = a0_2.a(ChannelError(errorCode, message, details))
                        source.invoke(Outcome(failure))
                    } else if (reply[0] == null) {
                        val failure: Failure = a0_2.a(
                            ChannelError("null-error", "Flutter api returned null value for non-null return value.", "")
                        )
                        source.invoke(Outcome(failure))
                    } else {
                        val result = reply[0] as Boolean
                        source.invoke(Outcome(result))
                    }
                } else {
                    // The same channel-error failure as in variant 20, with an empty details
                    // string.
                    val message = StringConcat.of("Unable to establish connection on channel: '", channelName, "'.")
                    val failure: Failure = a0_2.a(ChannelError("channel-error", message, ""))
                    source.invoke(Outcome(failure))
                }
            }
        }
    }

    /**
     * Passes the received scope, the captured transaction and the captured listener instance to a
     * static helper on the listener class.
     */
    override fun run(scope: IScope) {
        val listenerInstance = target as SentryGestureListener
        SentryGestureListener.a(scope, argument as ITransaction, listenerInstance)
    }
}
