/*
 * Shows one PDF sheet of a book at a time, with page controls, bookmarks, a jump dialog and a book
 * editor. The zero-based sheet index is the state everything else reads. Changing it from the
 * arrows, a swipe, a bookmark row or the jump dialog restarts the background render through
 * produceState and reports reading progress to the view model. Printed textbook page numbers come
 * from the book's page rules parsed by PageNumbering, and appear wherever printedPage returns a
 * number. JumpDialog turns a typed number back into a zero-based sheet index before handing it to
 * the screen.
 */
package app.evrorio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.evrorio.LibraryViewModel
import app.evrorio.data.Book
import app.evrorio.reader.PageNumbering
import app.evrorio.reader.PageRule
import app.evrorio.reader.PdfPageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(model: LibraryViewModel, book: Book) {
    // Zero-based sheet index, saved across recreation and reset when another book is opened. The
    // stored last page is clamped, so with 120 sheets a saved 130 becomes 119. book.pages must be
    // at least 1, because coerceIn throws when the upper bound is below the lower one.
    val page = rememberSaveable(book.id) { mutableIntStateOf(book.lastPage.coerceIn(0, book.pages - 1)) }
    // Survives configuration changes, as bookmarksOpen does; editOpen below uses plain remember,
    // so the edit dialog closes on recreation.
    val jumpOpen = rememberSaveable { mutableStateOf(false) }
    val bookmarksOpen = rememberSaveable { mutableStateOf(false) }
    val editOpen = remember { mutableStateOf(false) }
    // Used only as a produceState key; incrementing it reruns the render for the same sheet.
    val retry = remember { mutableIntStateOf(0) }
    // Holds the view created by AndroidView so the reset-zoom button in the bottom bar can reach
    // it; it stays null until the first bitmap is shown.
    val pdfView = remember { mutableStateOf<PdfPageView?>(null) }
    // The flow is remembered per book so it is not rebuilt on every recomposition; collection
    // starts from an empty list and runs only while the lifecycle is at least started.
    val marks by remember(book.id) { model.repository.dao.observeBookmarks(book.id) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Bookmarks store zero-based sheet indexes, so they compare directly with the current sheet.
    val bookmarked = marks.any { it.page == page.intValue }
    // Parsed again only when the rules text or the sheet count changes. A parse failure yields an
    // empty list, which disables the printed-page option in JumpDialog.
    val rules = remember(book.pageRules, book.pages) {
        runCatching { PageNumbering.parse(book.pageRules, book.pages) }.getOrDefault(emptyList())
    }
    // Null when no rule gives this sheet a printed number; the bottom bar then shows a hint
    // instead.
    val printed = PageNumbering.printedPage(page.intValue, rules)
    // Width in pixels taken from the window and never below 400; because it is a render key, a
    // rotation or resize renders the sheet again at the new width.
    val renderWidth = LocalWindowInfo.current.containerSize.width.coerceAtLeast(400)
    // retry is a key, so bumping it renders the same page again
    val result by produceState(RenderedPage(), book.id, page.intValue, renderWidth, retry.intValue) {
        // show the spinner while the new page is rendered
        value = RenderedPage()
        // Rendering runs on the IO dispatcher; the MutableIntState itself, not its current value,
        // is passed to renderPage.
        value = try {
            withContext(Dispatchers.IO) { renderPage(model, book, renderWidth, page) }
        } catch (failure: CancellationException) {
            // A key change in the middle of a render cancels it, for example a quick second tap on
            // an arrow. Rethrowing keeps that from showing as an error and lets the new render
            // take over.
            throw failure
        } catch (failure: Exception) {
            RenderedPage(error = "Не удалось показать этот лист. Попробуйте ещё раз или откройте соседний.")
        }
    }
    // Reports progress once for each sheet the reader lands on, including the first one when the
    // screen opens.
    LaunchedEffect(book.id, page.intValue) { model.progress(book, page.intValue) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Column {
                    Text(book.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    // Subject, followed by the part only when the part is not blank.
                    Text(book.subject + if (book.part.isNotBlank()) " · часть ${book.part}" else "", style = MaterialTheme.typography.labelSmall)
                } },
                navigationIcon = {
                    IconButton(onClick = model::close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
                },
                actions = {
                    IconButton(onClick = { model.bookmark(book, page.intValue, bookmarked) }) {
                        // Filled icon and a remove label when the current sheet has a bookmark,
                        // outline otherwise; the click handler passes this same flag to
                        // model.bookmark.
                        Icon(if (bookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, if (bookmarked) "Убрать закладку" else "Добавить закладку", tint = Forest)
                    }
                    IconButton(onClick = { bookmarksOpen.value = true }) { Icon(Icons.Filled.BookmarkBorder, "Закладки") }
                    IconButton(onClick = { editOpen.value = true }) { Icon(Icons.Filled.Edit, "Редактировать книгу") }
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // The arrows are disabled at the first and last sheet, which keeps the index
                    // within 0 until pages without clamping here.
                    FilledTonalIconButton(onClick = { page.intValue -= 1 }, enabled = page.intValue > 0, modifier = Modifier.size(52.dp)) { Icon(Icons.Filled.KeyboardArrowLeft, "Назад") }
                    TextButton(onClick = { jumpOpen.value = true }) { Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Shown one-based: index 0 of a 120-sheet book reads as sheet 1 of 120.
                        Text("Лист ${page.intValue + 1} из ${book.pages}", style = MaterialTheme.typography.titleSmall)
                        Text(printed?.let { "Страница учебника $it" } ?: "Нажмите для перехода", style = MaterialTheme.typography.labelSmall)
                    } }
                    // Does nothing until a page view exists.
                    IconButton(onClick = { pdfView.value?.resetZoom() }) { Icon(Icons.Filled.Autorenew, "Сбросить масштаб") }
                    FilledTonalIconButton(onClick = { page.intValue += 1 }, enabled = page.intValue < book.pages - 1, modifier = Modifier.size(52.dp)) { Icon(Icons.Filled.KeyboardArrowRight, "Вперёд") }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The banner appears only for a non-blank warning; the page box below takes whatever
            // height remains through weight.
            if (book.warning.isNotBlank()) Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                Text(book.warning, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.labelSmall)
            }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                val bitmap = result.bitmap
                when {
                    // factory runs once and records the view. update runs on each recomposition
                    // and attaches the swipe handler and bitmap again so they follow the latest
                    // sheet. Swipes are clamped, so a delta of -1 on sheet 0 leaves it at 0. The
                    // test tag uses the one-based number.
                    bitmap != null -> AndroidView(factory = { context -> PdfPageView(context).also { pdfView.value = it } }, modifier = Modifier.fillMaxSize().testTag("pdf-page-${page.intValue + 1}"), update = {
                        pdfView.value = it
                        it.onPageSwipe = { delta -> page.intValue = (page.intValue + delta).coerceIn(0, book.pages - 1) }
                        it.show(bitmap)
                        it.contentDescription = "Страница PDF, лист ${page.intValue + 1}"
                    })
                    // Retry changes the produceState key, which clears the error and shows the
                    // spinner while the sheet renders again.
                    result.error != null -> Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(result.error!!); TextButton({ retry.intValue++ }) { Text("Повторить") } }
                    else -> CircularProgressIndicator()
                }
            }
        }
    }
    // A confirmed jump replaces the sheet index and closes the dialog; JumpDialog has already
    // checked that the target is in range.
    if (jumpOpen.value) JumpDialog(page.intValue, book.pages, rules, { jumpOpen.value = false }) { page.intValue = it; jumpOpen.value = false }
    // Rows are keyed by sheet index, so each sheet can appear at most once in marks. A row shows
    // the printed page, or the one-based sheet number when there is none; tapping it jumps there
    // and closes the dialog.
    if (bookmarksOpen.value) AlertDialog(onDismissRequest = { bookmarksOpen.value = false }, confirmButton = { TextButton({ bookmarksOpen.value = false }) { Text("Закрыть") } }, title = { Text("Мои закладки") }, text = {
        if (marks.isEmpty()) Text("Сохраняйте важные страницы кнопкой закладки вверху экрана.") else LazyColumn(Modifier.heightIn(max = 420.dp)) { items(marks, key = { it.page }) { mark ->
            ListItem(headlineContent = { Text("Страница учебника ${PageNumbering.printedPage(mark.page, rules) ?: mark.page + 1}") }, leadingContent = { Icon(Icons.Filled.Bookmark, null, tint = Forest) }, modifier = Modifier.clickable { page.intValue = mark.page; bookmarksOpen.value = false })
        } }
    })
    // Saving passes the original book together with the edited fields, then closes the dialog.
    if (editOpen.value) EditBookDialog(book, { editOpen.value = false }) { title, subject, authors, year, part, pageRules -> model.save(book, title, subject, authors, year, part, pageRules); editOpen.value = false }
}

/**
 * Accepts either a one-based PDF sheet number or a printed textbook page and hands a validated
 * zero-based index to onJump; dismissing leaves the sheet unchanged.
 */
@Composable
private fun JumpDialog(page: Int, count: Int, rules: List<PageRule>, onDismiss: () -> Unit, onJump: (Int) -> Unit) {
    // Starts at the current sheet in one-based form. The mode and the text survive recreation; the
    // error message does not.
    val input = rememberSaveable { mutableStateOf((page + 1).toString()) }
    val printed = rememberSaveable { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({
            val typed = input.value.toIntOrNull()
            // Printed mode maps the number through pdfIndex. Sheet mode subtracts one and requires
            // the result to lie in 0 until count: with count 120, typing 120 gives 119, while 0 or
            // 121 gives null. Non-numeric text gives null in both modes.
            val target = if (printed.value) typed?.let { PageNumbering.pdfIndex(it, rules, count) } else typed?.minus(1)?.takeIf { it in 0 until count }
            // A null target shows an error matching the mode and keeps the dialog open.
            if (target == null) message.value = if (printed.value) "Этой страницы нет в заданных диапазонах" else "Введите номер от 1 до $count" else onJump(target)
        }) { Text("Перейти") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Перейти к листу") },
        text = { Column(horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching to sheet mode refills the field with the current one-based sheet and
                // clears any error.
                FilterChip(!printed.value, { printed.value = false; input.value = (page + 1).toString(); message.value = null }, label = { Text("Лист PDF") })
                // Switching to printed mode fills the current sheet's printed number, or leaves
                // the field empty when the sheet has none; the chip is disabled while there are no
                // rules.
                FilterChip(printed.value, { printed.value = true; input.value = PageNumbering.printedPage(page, rules)?.toString() ?: ""; message.value = null }, label = { Text("Страница учебника") }, enabled = rules.isNotEmpty())
            }
            // Input is cut to 9 characters, so a digits-only entry stays at most 999999999, below
            // Int's maximum, and never fails to parse because of its size; editing also clears the
            // error.
            OutlinedTextField(input.value, { input.value = it.take(9); message.value = null }, Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, label = { Text(if (printed.value) "Страница учебника" else "Лист PDF, 1–$count") })
            // Tells the user why the printed-page option is disabled.
            if (rules.isEmpty()) Text("Нумерация учебника настраивается в карточке книги.", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            message.value?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
        } },
    )
}
