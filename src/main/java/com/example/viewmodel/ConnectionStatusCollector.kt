/*
 * Mirrors each emitted ConnectionStatus into the view model's UI state, replacing only its
 * connectionStatus field and leaving the rest unchanged.
 */
package com.example.viewmodel

import com.example.model.ConnectionStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnectionStatusCollector(
    private val viewModel: PelteroViewModel
) : FlowCollector<ConnectionStatus> {
    override suspend fun emit(status: ConnectionStatus) {
        viewModel._uiState.update { it.copy(connectionStatus = status) }
    }
}
