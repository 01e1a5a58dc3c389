/*
 * Hosts the Compose session list screen in the app's base activity, with the action bar hidden and
 * the screen wrapped in the app theme on a full-size background surface. The view model comes from
 * viewModel(), and the screen's back action goes through the activity's back-pressed dispatcher.
 */
package com.soltatec.boxintervals.activities.sessionlist

import android.os.Bundle
import android.view.Window
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.soltatec.boxintervals.activities.BaseActivity
import sessions.SessionListScreen
import sessions.SessionListViewModel
import theme.AppTheme

class SessionListActivityCompose : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature request comes before setContent, which installs the content view.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        supportActionBar?.hide()

        setContent {
            AppTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val vm: SessionListViewModel = viewModel()
                    // Keying remember on the activity keeps the same callback across
                    // recompositions.
                    val onBack = remember(this@SessionListActivityCompose) {
                        { onBackPressedDispatcher.onBackPressed() }
                    }
                    SessionListScreen(vm, onBack)
                }
            }
        }
    }
}
