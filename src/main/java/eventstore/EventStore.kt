/*
 * Keeps events waiting to be sent, their metadata and per-source drop counts in SQLite. The
 * constructor creates the three tables if they are absent, so it runs before any query. loadEvents
 * then reads one context's events in id order. recordDroppedEvents adds to a running total per
 * source and reason, and toIdList formats ids as a parenthesised, comma-separated list.
 */
package eventstore

import android.database.sqlite.SQLiteDatabase
import builders.Event
import logging.DropReason
import transport.TransportContext

/** Work run on a database. */
fun interface DatabaseFunction {
    fun applyOn(input: Any?): Any?
}

data class Metadata(val key: String, val value: String)

class PersistedEventRecord(@JvmField val id: Long, @JvmField val transportContext: TransportContext, @JvmField val event: Event)

/** Stores events for sending, their metadata and the counts of dropped events, in [database]. */
class EventStore(private val database: SQLiteDatabase, @JvmField val config: Config) {
    class Config(@JvmField val loadBatchSize: Int)

    init {
        /**
         * IF NOT EXISTS keeps existing rows, so building another store on the same database loses
         * nothing.
         */
        database.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT, payload TEXT)")
        database.execSQL("CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER, name TEXT, value TEXT)")
        /**
         * The composite key gives one row per source and reason, which the upsert in
         * recordDroppedEvents needs in order to detect its conflict.
         */
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT, reason TEXT, events_dropped_count INTEGER, " +
                "PRIMARY KEY (log_source, reason))"
        )
    }

    fun getDatabase() = database

    /** The stored events of [context], oldest first, at most [limit]. */
    fun loadEvents(db: SQLiteDatabase, context: TransportContext, limit: Int): MutableList<PersistedEventRecord> {
        val events = ArrayList<PersistedEventRecord>()
        // Priority is matched by enum ordinal, so HIGHEST becomes "2"; reordering EventPriority
        // changes what stored rows mean.
        val args = arrayOf(context.backendName, context.priority.ordinal.toString(), context.extras)
        // Only this context's rows, ordered by _id ascending and capped at limit.
        db.query("events", arrayOf("_id", "payload"), "backend_name = ? AND priority = ? AND extras = ?", args, null, null, "_id", limit.toString())
            .use { while (it.moveToNext()) events.add(PersistedEventRecord(it.getLong(0), context, Event(it.getString(1), emptyMap()))) }
        return events
    }

    /** Adds [count] to the dropped total of [logSource] for [reason]. */
    fun recordDroppedEvents(count: Long, reason: DropReason, logSource: String) = database.execSQL(
        "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
            "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
        arrayOf<Any>(logSource, reason.name, count)
    )

    companion object {
        /** "(4,7)" for the ids 4 and 7. */
        fun toIdList(ids: Iterable<*>) = ids.joinToString(",", "(", ")")
    }
}
