package com.cynezo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Activité hôte. L'UI est en Jetpack Compose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android throws if an activity's onCreate skips the superclass call, so keep this first.
        super.onCreate(savedInstanceState)
        setContent {
            CyneZoTheme {
                CyneZoApp()
            }
        }
    }
}
