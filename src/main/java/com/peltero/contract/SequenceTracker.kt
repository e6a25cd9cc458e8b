/*
 * Keeps the highest accepted sequence per source terminal in a ConcurrentHashMap, and refuses
 * blank ids, negative values, repeats and older numbers.
 */
package com.peltero.contract

import java.util.concurrent.ConcurrentHashMap

class SequenceTracker {
    private val lastSequenceByTerminal = ConcurrentHashMap<String, Long>()

    fun acceptIfMonotonic(sourceTerminalId: String, sequence: Long): Boolean {
        if (sourceTerminalId.isBlank() || sequence < 0L) {
            return false
        }
        var accepted = false
        // Atomically keep the highest sequence seen per terminal; only strictly larger values are accepted.
        lastSequenceByTerminal.compute(sourceTerminalId) { _, previous ->
            if (previous == null || sequence > previous) {
                // compute runs this lambda atomically for the key, so the flag reports whether
                // this call stored its value.
                accepted = true
                sequence
            } else {
                previous
            }
        }
        return accepted
    }

    fun currentSequence(sourceTerminalId: String): Long = lastSequenceByTerminal[sourceTerminalId] ?: -1L
}
