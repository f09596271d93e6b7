/*
 * Hosts the app's single Compose screen and routes deep links into it. The activity binds the
 * language store before any UI exists, then writes each incoming intent's data URI into a shared
 * state flow, both at launch and on later intents. AppRoot watches that flow, clears it, and
 * passes each non-null link to AppState.joinLink. It shows JoinScreen until the UI state holds a
 * workspace, then AppScaffold, with a launch overlay on top until the overlay reports that it has
 * finished.
 */
package com.welderio.android.foundation

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welderio.android.foundation.data.LangPref
import com.welderio.android.foundation.data.PrefsLangStore
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.ui.AppScaffold
import com.welderio.android.foundation.ui.JoinScreen
import com.welderio.android.foundation.ui.LaunchView
import com.welderio.android.foundation.ui.theme.KernelHubTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /** Pending deep-link URI injected into the Compose tree as state. */
    private val pendingLink = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bind i18n before any Composable reads a string.
        LangPref.bind(PrefsLangStore(this))
        enableEdgeToEdge()
        // Holds the cold-start link, or null when the launching intent has no data URI.
        pendingLink.value = intent?.data?.toString()
        setContent {
            KernelHubTheme {
                AppRoot(viewModel(), pendingLink)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent current, so later reads see this intent rather than the
        // launching one.
        setIntent(intent)
        pendingLink.value = intent.data?.toString()
    }
}

@Composable
private fun AppRoot(state: AppState, flow: MutableStateFlow<String?>) {
    val ui by state.ui.collectAsState()

    // Deep-link consumption
    val deepLink by flow.collectAsState()
    LaunchedEffect(deepLink) {
        val link = deepLink ?: return@LaunchedEffect
        // Resetting to null before joining lets an identical URI arriving later register as a new
        // value, because a StateFlow ignores writes equal to its current value.
        flow.value = null
        state.joinLink(link)
    }

    // Kept only by remember, not saved state, so a recreated activity shows the overlay again.
    var showLaunch by remember { mutableStateOf(true) }

    Box(Modifier.fillMaxSize()) {
        if (ui.workspace == null) {
            // No workspace yet → JoinScreen.
            JoinScreen(ui, state::joinLink, state::joinPair)
        } else {
            AppScaffold(ui, state)
        }

        // Launch overlay shown once at cold start until it reports completion.
        if (showLaunch) {
            LaunchView(onFinished = { showLaunch = false })
        }
    }
}
