/*
 * Holds two counts: how many items were flushed and how many remain.
 */
package com.example.network

data class FlushResult(
    val flushedCount: Int,
    val remainingCount: Int
)
