/*
 * Keeps the library screen's state on top of the repository: a live book list from the DAO, the
 * open book's id in saved state, and Compose flags for busy, import progress and a user message.
 * Import and demo share the busy flag, so neither starts while the other runs, and each clears it
 * in finally. Every action runs in viewModelScope, rethrows cancellation, and turns any other
 * exception into a Russian message through friendly.
 */
package app.evrorio

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.evrorio.data.Book
import app.evrorio.data.Bookmark
import app.evrorio.data.ImportProgress
import app.evrorio.data.LibraryRepository
import app.evrorio.reader.PageNumbering
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel(
    application: Application,
    private val savedState: SavedStateHandle
) : AndroidViewModel(application) {
    val repository: LibraryRepository = (application as SchoolbagApplication).repository
    /**
     * Starts as an empty list and stays subscribed for five seconds after the last collector
     * leaves.
     */
    val books: StateFlow<List<Book>> = repository.dao.observeBooks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Kept under the activeBook key in saved state; open and close are the only writers here.
     */
    val activeId: StateFlow<String?> = savedState.getStateFlow("activeBook", null)
    var busy by mutableStateOf(false); private set
    var progress by mutableStateOf<ImportProgress?>(null); private set
    var message by mutableStateOf<String?>(null); private set

    /**
     * Runs once each time the ViewModel is created, before any import the user can start.
     */
    init { viewModelScope.launch { repository.cleanInterruptedImports() } }
    fun dismissMessage() { message = null }
    fun open(book: Book) { savedState["activeBook"] = book.id }; fun close() { savedState["activeBook"] = null }
    /**
     * The cover JPEG that importPdf wrote, or null when there is none.
     */
    fun loadCover(book: Book): Bitmap? = BitmapFactory.decodeFile(repository.cover(book).path)
    fun import(uris: List<Uri>) {
        // Ignored while an import or demo is running, or when nothing was picked.
        if (busy || uris.isEmpty()) return
        busy = true
        viewModelScope.launch {
            var imported = 0
            var duplicates = 0
            val errors = mutableListOf<String>()
            try {
                uris.forEach { uri ->
                    try {
                        // URIs are imported one after another, and the callback updates the
                        // progress state as each one goes.
                        val result = repository.importPdf(uri) { progress = it }
                        if (result.duplicate) duplicates++ else imported++
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope ends the loop instead of being
                        // counted as a failed file.
                        throw e
                    } catch (e: Exception) {
                        errors += friendly(e)
                    }
                }
                // Each URI adds to exactly one count, so the message is never empty. For example,
                // 2 imported, 1 duplicate and 2 errors give "Добавлено: 2. Уже в библиотеке: 1. Не
                // добавлено: 2." followed by the first error's text.
                message = buildList {
                    if (imported > 0) add("Добавлено: $imported")
                    if (duplicates > 0) add("Уже в библиотеке: $duplicates")
                    if (errors.isNotEmpty()) add("Не добавлено: ${errors.size}. ${errors.first()}")
                }.joinToString(". ")
            } finally { busy = false; progress = null }
        }
    }
    fun demo() {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                // The demo book that is added becomes the open book.
                open(repository.addDemo())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = friendly(e)
            } finally {
                busy = false
            }
        }
    }
    fun save(book: Book, title: String, subject: String, authors: String, year: String, part: String, rules: String) {
        viewModelScope.launch {
            try {
                require(title.isNotBlank()) { "Укажите название учебника" }
                // The result is not used; this only checks the rules, and a parse exception skips
                // the edit and shows its message.
                PageNumbering.parse(rules, book.pages)
                // A blank subject is stored as "Без предмета", and every field is trimmed.
                repository.dao.edit(book.id, title.trim(), subject.trim().ifBlank { "Без предмета" }, authors.trim(), year.trim(), part.trim(), rules.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = friendly(e)
            }
        }
    }
    fun delete(book: Book) {
        viewModelScope.launch {
            try {
                repository.delete(book)
                // Closes the reader only when the deleted book is the one that is open.
                if (activeId.value == book.id) close()
                message = "Локальная копия удалена"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = friendly(e)
            }
        }
    }
    /**
     * The page is clamped to the book's range. For example, a 10-page book with page 12 is saved
     * as page 9.
     */
    fun progress(book: Book, page: Int) { viewModelScope.launch { repository.dao.progress(book.id, page.coerceIn(0, book.pages - 1), System.currentTimeMillis()) } }
    /**
     * Toggles the bookmark: it is removed when it exists and saved otherwise.
     */
    fun bookmark(book: Book, page: Int, exists: Boolean) { viewModelScope.launch { if (exists) repository.dao.removeBookmark(book.id, page) else repository.dao.saveBookmark(Bookmark(book.id, page)) } }

    /**
     * Argument and state errors show their own text, such as the title check in save, and other
     * errors get fixed text.
     */
    private fun friendly(error: Exception): String = when (error) {
        is IllegalArgumentException, is IllegalStateException -> error.message ?: "Не удалось обработать PDF"
        is SecurityException -> "Нет доступа к файлу. Выберите его через «Добавить PDF»"
        is IOException -> "Не удалось прочитать или сохранить PDF. Проверьте файл и свободное место"
        else -> "Не удалось обработать файл. Попробуйте другой PDF"
    }
}
