/*
 * Starts the app's single Compose screen. It opens the process-wide Room database and builds a
 * terminal config store on the application context. Both go to one view model, which the themed
 * PelteroApp root receives.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.example.data.local.HandheldDao
import com.example.data.local.HandheldDatabase
import com.example.data.local.HandheldTerminalConfigStore
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.PelteroViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The DAO and store are created once per onCreate, outside setContent, so recomposition
        // never rebuilds them. remember then keeps the same view model across recompositions.
        val handheldDao: HandheldDao = HandheldDatabase.getInstance(applicationContext).handheldDao()
        val terminalConfigStore = HandheldTerminalConfigStore(applicationContext)

        setContent {
            val viewModel = remember {
                PelteroViewModel(
                    handheldDao = handheldDao,
                    configStore = terminalConfigStore
                )
            }
            MyApplicationTheme {
                PelteroApp(viewModel = viewModel)
            }
        }
    }
}
