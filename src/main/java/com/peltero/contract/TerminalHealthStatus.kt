/*
 * Names three terminal health levels: healthy, degraded and offline.
 */
package com.peltero.contract

enum class TerminalHealthStatus {
    HEALTHY,
    DEGRADED,
    OFFLINE
}
