/*
 * Names two link states: connected, or the master unreachable.
 */
package com.example.model

enum class ConnectionStatus {
    CONNECTED,
    MASTER_UNREACHABLE
}
