/*
 * Holds ready-made composable lambdas as fields of one object, each drawing a single Material icon
 * or a fixed text label. Each field is created once and keeps no state, so every caller gets the
 * same lambda instance and receives an unchanged argument across recompositions. Nothing here is
 * written after initialization.
 */
package app.evrorio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared icon and text slots of the reader screen.
internal object ComposableSingletons_ReaderScreenKt {
    /**
     * Accessibility services read an icon's content description aloud, so these strings also serve
     * as spoken labels.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "В библиотеку")
    }

    internal val bookmarksIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Bookmarks, contentDescription = "Все закладки")
    }

    internal val tuneIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = "Карточка и нумерация")
    }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so the back, previous and next arrows keep
     * pointing the right way.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.NavigateBefore, contentDescription = "Предыдущий лист")
    }

    internal val fitWidthIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FitScreen, contentDescription = "Масштаб по ширине")
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.NavigateNext, contentDescription = "Следующий лист")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons; the plain lambdas fit
     * slots without that receiver.
     */
    internal val repeatText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val bookmarksText: @Composable () -> Unit = {
        Text("Закладки")
    }

    /**
     * A null description marks the icon as decorative, so screen readers skip it.
     */
    internal val bookmarkIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Bookmark, contentDescription = null)
    }

    internal val openText: @Composable RowScope.() -> Unit = {
        Text("Открыть")
    }

    internal val goText: @Composable RowScope.() -> Unit = {
        Text("Перейти")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val goToPageText: @Composable () -> Unit = {
        Text("Перейти к странице")
    }

    internal val pdfListText: @Composable () -> Unit = {
        Text("Лист PDF")
    }

    internal val textbookText: @Composable () -> Unit = {
        Text("Учебник")
    }
}
