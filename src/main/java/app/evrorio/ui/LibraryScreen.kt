/*
 * Shows the user's imported PDF textbooks as a grid of cards that can be narrowed by a free-text
 * query and a subject chip, and passes book actions (import through the system picker, demo, open,
 * save, delete) to LibraryViewModel. LibraryScreen keeps the screen-local state: the query, the
 * filter, which book is being edited or deleted, and which info dialogs are open. On every
 * recomposition it derives the subject chips and the filtered list from the books argument.
 * BookCard draws one book, loads its cover off the main thread, and reports edit and delete
 * through callbacks, so the dialogs stay owned by LibraryScreen. A view-model message is shown
 * once as a snackbar and then cleared through dismissMessage.
 */
package app.evrorio.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.evrorio.BuildConfig
import app.evrorio.LibraryViewModel
import app.evrorio.data.Book
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * Fixed list of school subject names; the chips on this screen are built from the subjects of
 * stored books, not from this list.
 */
val Subjects = listOf(
    "Русский язык", "Математика", "Литература", "История",
    "География", "Биология", "Английский язык", "Китайский язык",
)

/**
 * Sizes below 1_048_576 bytes use integer division by 1024 and truncate, so 1_500 gives "1 КБ" and
 * 1_000 gives "0 КБ". Larger sizes divide by 1_000_000 with one decimal in the Russian locale,
 * which uses a comma. For example, 1_048_576 gives "1,0 МБ" and 5_300_000 gives "5,3 МБ".
 */
fun humanSize(bytes: Long): String =
    if (bytes < 1_048_576) "${bytes / 1024} КБ"
    else "%.1f МБ".format(Locale.forLanguageTag("ru"), bytes / 1_000_000.0)

/**
 * Builds the card's second line from the non-blank parts joined by " · ". With grades 5, part "2"
 * and a blank year the result is "5 класс · часть 2".
 */
fun bookSubtitle(book: Book): String =
    buildList {
        // The grade is always included, even when the other two fields are blank.
        add("${book.grades} класс")
        if (book.part.isNotBlank()) add("часть ${book.part}")
        if (book.year.isNotBlank()) add(book.year)
    }.joinToString(" · ")

/**
 * The books list comes in as a separate argument from the model, so the screen redraws whenever
 * the caller passes a new list; filtering and totals are recomputed from it each time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(model: LibraryViewModel, books: List<Book>) {
    // Query, filter and the three info-dialog flags use rememberSaveable, so they survive activity
    // recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var subjectFilter by rememberSaveable { mutableStateOf("") }
    // The editing and deleting targets use plain remember, so an open edit or delete dialog closes
    // when the activity is recreated.
    var editing by remember { mutableStateOf<Book?>(null) }
    var deleting by remember { mutableStateOf<Book?>(null) }
    var overflowOpen by rememberSaveable { mutableStateOf(false) }
    var privacyOpen by rememberSaveable { mutableStateOf(false) }
    var licensesOpen by rememberSaveable { mutableStateOf(false) }
    val snackbars = remember { SnackbarHostState() }

    // OpenMultipleDocuments hands back a list of URIs, which is empty when the user cancels; the
    // whole list goes to model.import either way.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        model.import(uris)
    }

    val message = model.message
    // Keyed on the message, so a new text cancels any snackbar still showing and restarts the
    // effect. showSnackbar suspends until the snackbar is dismissed or times out, so
    // dismissMessage runs only after the user has seen it. Clearing the message restarts the
    // effect with a blank value, which does nothing.
    LaunchedEffect(message) {
        if (!message.isNullOrBlank()) {
            snackbars.showSnackbar(message)
            model.dismissMessage()
        }
    }

    // Sorted, duplicate-free subjects of the stored books. LaunchedEffect compares keys by
    // equality, so the check below reruns only when the set of subjects actually changes.
    val availableSubjects = books.map { it.subject }.distinct().sorted()
    LaunchedEffect(availableSubjects) {
        // If the last book of the selected subject is deleted or renamed away, the filter falls
        // back to all subjects; otherwise no chip would be selected and the grid would stay empty.
        if (subjectFilter !in availableSubjects) subjectFilter = ""
    }
    // A book passes when it matches the subject filter (blank means any) and when the trimmed
    // query occurs, ignoring case, in its title, subject, authors, part and year joined with
    // spaces. A blank query matches every book because contains("") is true. Because of the join,
    // a query can also match across a field boundary, such as the end of the title plus the start
    // of the subject.
    val filtered = books.filter { book ->
        (subjectFilter.isBlank() || book.subject == subjectFilter) &&
            listOf(book.title, book.subject, book.authors, book.part, book.year)
                .joinToString(" ")
                .contains(query.trim(), ignoreCase = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Мои учебники") }, actions = {
                IconButton(onClick = { overflowOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Ещё")
                }
            })
        },
        snackbarHost = { SnackbarHost(snackbars) },
        floatingActionButton = {
            if (books.isNotEmpty()) {
                // Shown only when the library has books; the empty state has its own add button.
                // Taps during an import are ignored here rather than disabling the button.
                ExtendedFloatingActionButton(
                    onClick = { if (!model.busy) picker.launch(arrayOf("application/pdf")) },
                    icon = { Icon(Icons.Default.Add, null) },
                    text = { Text("Добавить") },
                    containerColor = Forest,
                    contentColor = Color.White,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Column(
                Modifier
                    .padding(horizontal = 24.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
            ) {
                Text(
                    "МОИ УЧЕБНИКИ",
                    style = MaterialTheme.typography.labelMedium,
                    color = Forest,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Всё для пятого класса",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // The summary's total size is the sum of every book's sizeBytes, formatted by
                // humanSize.
                val summary = if (books.isEmpty()) {
                    "Соберите свой портфель — и читайте где угодно"
                } else {
                    "${books.size} PDF · ${humanSize(books.sumOf { it.sizeBytes })} · доступны без интернета"
                }
                Text(
                    summary,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Progress banner while the model is busy. The indicator is indeterminate, and the
            // name falls back to a generic label when no progress object exists yet.
            if (model.busy) {
                Surface(color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp)) {
                        Text(
                            model.progress?.name ?: "Подготавливаем PDF…",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        // The copied amount is always shown; the " из …" suffix appears only when
                        // the total size is known, e.g. "Скопировано 512 КБ из 3,2 МБ".
                        model.progress?.let { progress ->
                            val size = progress.total?.let { " из ${humanSize(it)}" } ?: ""
                            Text(
                                "Скопировано ${humanSize(progress.copied)}$size",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            // Empty state. weight(1f) makes it fill the height left under the header, and
            // verticalScroll keeps the button reachable on short screens or with large text.
            if (books.isEmpty()) {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(20.dp))
                    Surface(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = RoundedCornerShape(36.dp),
                    ) { Icon(Icons.Default.MenuBook, null, Modifier.padding(18.dp), tint = Forest) }
                    Spacer(Modifier.height(24.dp))
                    Text("Начнём с первого учебника", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Выберите PDF на планшете. Приложение сохранит копию и запомнит, на какой странице вы остановились.",
                        Modifier.widthIn(max = 460.dp).padding(vertical = 14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Both buttons here are disabled while busy, which matches the floating button
                    // ignoring taps in the same state.
                    Button(
                        onClick = { picker.launch(arrayOf("application/pdf")) },
                        enabled = !model.busy,
                        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 16.dp),
                    ) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Добавить PDF")
                    }
                    TextButton(onClick = model::demo, enabled = !model.busy, modifier = Modifier.padding(top = 8.dp)) {
                        Icon(Icons.Default.AutoAwesome, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Добавить демо-учебник")
                    }
                    Spacer(Modifier.height(24.dp))
                    Text("Без регистрации · Без рекламы · Без интернета", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            } else {
                // Typing updates query directly, so the grid refilters on each keystroke. The
                // clear icon appears only once there is text.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    placeholder = { Text("Название, предмет, автор") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    shape = RoundedCornerShape(18.dp),
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, "Очистить") }
                        }
                    },
                )
                // The chip row is shown only when books exist. "Все" stands for the blank filter
                // and is selected exactly when no subject is chosen.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        FilterChip(
                            selected = subjectFilter.isEmpty(),
                            onClick = { subjectFilter = "" },
                            label = { Text("Все") },
                        )
                    }
                    // Tapping a chip that is already selected sets the same value again; only
                    // "Все" clears the filter.
                    items(availableSubjects) { subject ->
                        FilterChip(
                            selected = subjectFilter == subject,
                            onClick = { subjectFilter = subject },
                            label = { Text(subject) },
                        )
                    }
                }
                // Reached when books exist but the query or the subject filter excludes all of
                // them.
                if (filtered.isEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(32.dp)) {
                        Text("Ничего не найдено", style = MaterialTheme.typography.titleLarge)
                        Text("Попробуйте другое название или выберите все предметы.", Modifier.padding(top = 8.dp))
                    }
                } else {
                    // Adaptive(245.dp) fits as many columns of at least 245dp as the width allows.
                    // The 110dp bottom padding lets the last row scroll above the floating button.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(245.dp),
                        modifier = Modifier.weight(1f).testTag("book-grid"),
                        contentPadding = PaddingValues(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 110.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Keying items by id keeps each card's remembered state, such as its cover
                        // and menu flag, attached to the same book when filtering or reordering
                        // shifts positions.
                        items(filtered, key = { it.id }) { book ->
                            BookCard(model, book, onEdit = { editing = book }, onDelete = { deleting = book })
                        }
                    }
                }
            }
        }
    }

    // The dialog returns six edited values; they are saved against the original book, and the
    // dialog closes only after model.save has been called.
    editing?.let { book ->
        EditBookDialog(book, { editing = null }) { title, subject, authors, year, part, rules ->
            model.save(book, title, subject, authors, year, part, rules)
            editing = null
        }
    }

    // Deletion happens only through this confirmation. Dismissing, cancelling or confirming all
    // reset deleting to null.
    deleting?.let { book ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Удалить книгу из портфеля?") },
            text = { Text("«${book.title}» и его закладки будут удалены из приложения. Исходный PDF останется на месте.") },
            confirmButton = {
                TextButton(onClick = {
                    model.delete(book)
                    deleting = null
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Отмена") } },
        )
    }

    // Info dialog reached from the top-bar menu button. Its privacy and licenses buttons close it
    // before opening the next dialog, so only one of the three is shown at a time.
    if (overflowOpen) {
        AlertDialog(
            onDismissRequest = { overflowOpen = false },
            title = { Text("Данные и приватность") },
            confirmButton = { TextButton(onClick = { overflowOpen = false }) { Text("Понятно") } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The same book count and total size as the header summary, repeated in a
                    // line-broken layout.
                    Text("PDF: ${books.size}\nЗанято книгами: ${humanSize(books.sumOf { it.sizeBytes })}")
                    Text("Добавляйте PDF через системный выбор файлов. Книги и закладки хранятся на этом устройстве, без аккаунта и отправки на сервер.")
                    Text("Копии книг и прогресс удаляются при удалении приложения. Сохраняйте исходные PDF отдельно.")
                    Text("В читалке: свайп влево или вверх — следующий лист, вправо или вниз — предыдущий. Длинную страницу сначала прокрутите до края и сделайте ещё один свайп. При увеличении жесты перемещают страницу; кнопка масштаба внизу возвращает обычный размер. Стрелки и переход по номеру листа также работают.")
                    TextButton(onClick = {
                        overflowOpen = false
                        privacyOpen = true
                    }) {
                        Text("Политика приватности")
                    }
                    TextButton(onClick = {
                        overflowOpen = false
                        licensesOpen = true
                    }) {
                        Text("Open-source и лицензии")
                    }
                    // The version comes from BuildConfig.VERSION_NAME, which is generated at build
                    // time.
                    Text("Лёгкий портфель · ${BuildConfig.VERSION_NAME}\nЛичная библиотека пятого класса")
                }
            },
        )
    }
    // Each dialog receives a dismiss lambda that clears its own flag.
    if (privacyOpen) PrivacyDialog { privacyOpen = false }
    if (licensesOpen) LicensesDialog { licensesOpen = false }
}

/**
 * One grid cell. Opening the book goes straight to the model, while edit and delete are passed up
 * through callbacks so LibraryScreen can show its dialogs.
 */
@Composable
private fun BookCard(model: LibraryViewModel, book: Book, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Per-card menu state. It stays with the book across grid changes because items are keyed by
    // id.
    var menuOpen by remember { mutableStateOf(false) }
    // Starts as null, so the card first shows only the tinted background. The cover loads on the
    // IO dispatcher and reloads whenever coverName changes. A null result leaves the card without
    // an image.
    val cover by produceState<Bitmap?>(null, book.coverName) {
        value = withContext(Dispatchers.IO) { model.loadCover(book) }
    }
    // Four pastel backgrounds chosen by subject, so every card of one subject shares a colour.
    val palette = listOf(Color(0xFFDCEADD), Color(0xFFF2E4CA), Color(0xFFDDE7EE), Color(0xFFE9DFF0))
    // Widened to Long so the absolute value of Int.MIN_VALUE stays positive.
    val tint = palette[(book.subject.hashCode().toLong().absoluteValue % palette.size).toInt()]
    // Tapping anywhere on the card that is not the menu button opens the book.
    Card(
        onClick = { model.open(book) },
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Box(Modifier.fillMaxWidth().height(170.dp).background(tint)) {
            // Copied into a local val so the smart cast to non-null works; cover is a delegated
            // property.
            val loaded = cover
            if (loaded != null) {
                Image(loaded.asImageBitmap(), null, Modifier.fillMaxSize().padding(14.dp), contentScale = ContentScale.Fit)
            }
            Surface(
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.White.copy(alpha = 0.95f),
            ) {
                Text(book.subject, Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = Ink, style = MaterialTheme.typography.labelMedium)
            }
            // The menu is anchored to this Box, so the dropdown opens at the card's top-right
            // corner.
            Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, "Действия: ${book.title}", tint = Ink)
                }
                // Each item closes the menu before calling its callback, so the menu is not left
                // open behind the dialog.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Изменить сведения") }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = {
                        menuOpen = false
                        onEdit()
                    })
                    DropdownMenuItem(text = { Text("Удалить из портфеля") }, leadingIcon = { Icon(Icons.Default.DeleteOutline, null) }, onClick = {
                        menuOpen = false
                        onDelete()
                    })
                }
            }
        }
        Column(Modifier.padding(16.dp)) {
            Text(book.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Text(
                bookSubtitle(book),
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // minLines = 2 makes the authors block always take two lines, so cards in one grid row
            // keep matching text heights even with short or missing author names.
            Text(
                book.authors.ifBlank { "Авторы не указаны" },
                Modifier.padding(top = 5.dp),
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            // Any non-blank warning string produces the same fixed label; the warning text itself
            // is not shown.
            if (book.warning.isNotBlank()) {
                Text("Неполный PDF", Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.OfflinePin, null, Modifier.size(14.dp), tint = Forest)
                Text(" Офлайн · ${book.pages} л.", color = Forest, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                // A positive lastOpened marks a book that has been opened before. lastPage is
                // zero-based, so lastPage 4 is shown as "Лист 5".
                Text(
                    if (book.lastOpened > 0) "Лист ${book.lastPage + 1}" else "Открыть",
                    color = Forest,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The fraction counts the current sheet as read: lastPage 4 of 20 pages gives (4 + 1)
            // / 20 = 0.25.
            if (book.lastOpened > 0) {
                LinearProgressIndicator(
                    progress = { (book.lastPage + 1f) / book.pages },
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                )
            }
        }
    }
}
