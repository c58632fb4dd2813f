/*
 * Robolectric tests of EventStore on an in-memory SQLite database: loading events for a transport
 * context, deleting events by id and adding up dropped-event counts. Rows are inserted with raw
 * SQL so that each test controls ids, priorities and backends directly.
 */
package app.pipeline

import android.database.sqlite.SQLiteDatabase
import eventstore.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import priority.EventPriority
import priority.EventPriority.*
import scheduling.Uploader
import transport.TransportContext

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    /**
     * create(null) opens an in-memory database, which is closed after each test.
     */
    private val db = SQLiteDatabase.create(null)
    /**
     * With a batch size of 4, the load test expects 4 of the 5 matching events.
     */
    private val store = EventStore(db, EventStore.Config(4))

    @After
    fun close() = db.close()

    /**
     * Priority goes in as its ordinal, with fixed extras and payload, and the new row id is
     * returned.
     */
    private fun insert(priority: EventPriority, backend: String = "cct") =
        db.compileStatement("INSERT INTO events VALUES (NULL, ?, ${priority.ordinal}, '', 'event')").apply { bindString(1, backend) }.executeInsert()

    @Test
    fun loadsContextEventsFirstThenOtherPrioritiesWithMetadata() {
        // Ids for HIGHEST, VERY_LOW, DEFAULT, VERY_LOW and VERY_LOW in that order; the extra row
        // for another backend must never come back.
        val ids = listOf(HIGHEST, VERY_LOW, DEFAULT, VERY_LOW, VERY_LOW).map { insert(it) }
        insert(HIGHEST, "other")
        db.execSQL("INSERT INTO event_metadata VALUES (?, 'k1', 'v1'), (?, 'k2', 'v2')", arrayOf(ids[0], ids[0]))
        // Loading for HIGHEST is expected to give the HIGHEST event first, then DEFAULT before
        // VERY_LOW, with VERY_LOW oldest first, stopping at 4 so ids[4] is left out.
        val events = TaggedTask(store, 0, TransportContext("cct", HIGHEST, "")).applyOn(db) as List<PersistedEventRecord>
        assertEquals(listOf(ids[0], ids[2], ids[1], ids[3]), events.map { it.id })
        // Only the first event has metadata rows; the rest get an empty map.
        assertEquals(mapOf("k1" to "v1", "k2" to "v2"), events[0].event.metadata)
        assertEquals(emptyMap<String, String>(), events[1].event.metadata)
    }

    @Test
    fun deletesEventsById() {
        val ids = List(3) { insert(DEFAULT) }
        // Variant 8 on the uploader is expected to delete the first two ids and leave the third.
        TaggedTask(Uploader(store, store), 8, ids.take(2)).perform()
        assertEquals(ids.drop(2), db.rawQuery("SELECT _id FROM events", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } })
    }

    @Test
    fun recordsDroppedEventsPerLogSource() {
        // Each perform records 2 for maps and 1 for mail under INVALID_PAYLOD, so two runs leave
        // mail at 2 and maps at 4 through the upsert.
        val task = TaggedTask(Uploader(store, store), 0, hashMapOf("maps" to 2, "mail" to 1))
        task.perform()
        task.perform()
        // Ordered by source, so mail comes before maps.
        val totals = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY 1", null)
            .use { c -> List(c.count) { c.moveToNext(); "${c.getString(0)} ${c.getString(1)} ${c.getLong(2)}" } }
        assertEquals(listOf("mail INVALID_PAYLOD 2", "maps INVALID_PAYLOD 4"), totals)
    }
}
