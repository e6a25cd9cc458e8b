package com.peltero.contract

import java.util.Collections
import java.util.LinkedHashMap

/**
 * Bounded in-process deduplication guard; the oldest recorded ids are evicted first.
 */
class EventDeduplicator(
    private val maxEntries: Int = 10_000,
) {
    private val seen = Collections.synchronizedMap(
        object : LinkedHashMap<String, Boolean>(1024, 0.75f, false) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>): Boolean =
                size > maxEntries
        },
    )

    /** Returns true when this eventId has not been observed locally yet. */
    fun recordIfNew(eventId: String): Boolean {
        if (eventId.isBlank()) return false
        // Locks across the check and the insert, so concurrent callers can't both get true.
        synchronized(seen) {
            if (seen.containsKey(eventId)) return false
            seen[eventId] = true
            return true
        }
    }

    fun contains(eventId: String): Boolean = synchronized(seen) { seen.containsKey(eventId) }
}
