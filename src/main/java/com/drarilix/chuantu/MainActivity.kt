/*
 * Activity that draws edge to edge and hosts the Compose UI, rendering AppRoot inside
 * ChuantuTheme.
 */
package com.drarilix.chuantu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarilix.chuantu.ui.AppRoot
import com.drarilix.chuantu.ui.theme.ChuantuTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            ChuantuTheme {
                // viewModel() returns the instance scoped to this activity, so the same model
                // survives recomposition and configuration changes such as rotation.
                val model: AppViewModel = viewModel()
                AppRoot(model)
            }
        }
    }
}
