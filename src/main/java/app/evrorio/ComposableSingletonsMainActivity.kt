/*
 * Builds the app's root Compose UI. A library view model supplies the book list and the active id,
 * and the screen shows the reader for the book whose id matches, or else the library. The themed
 * lambda wraps this content in the app theme.
 */
package app.evrorio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.evrorio.ui.LibraryScreen
import app.evrorio.ui.ReaderScreen
import app.evrorio.ui.SchoolbagTheme

/**
 * Composable lambdas built once; themedAppContent wraps appContent in the app theme.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Both flows are collected with lifecycle awareness. Back is intercepted only while an id is
     * active, and it calls close instead of leaving the activity.
     */
    val appContent: @Composable () -> Unit = {
        val vm: LibraryViewModel = viewModel()
        val books by vm.books.collectAsStateWithLifecycle()
        val activeId by vm.activeId.collectAsStateWithLifecycle()
        val active = books.firstOrNull { it.id == activeId }
        BackHandler(activeId != null) { vm.close() }
        Surface(Modifier.fillMaxSize()) {
            // An activeId that matches no loaded book also gives null here, so the library is
            // shown.
            if (active == null) LibraryScreen(vm, books) else ReaderScreen(vm, active)
        }
    }

    val themedAppContent: @Composable () -> Unit = {
        SchoolbagTheme { appContent() }
    }
}
