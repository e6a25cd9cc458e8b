/*
 * Holds the name, host address and port of a master found by discovery.
 */
package com.example.network

data class DiscoveredHandheldMaster(
    val serviceName: String,
    val host: String,
    val port: Int
)
