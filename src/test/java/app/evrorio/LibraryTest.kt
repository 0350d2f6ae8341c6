/*
 * Checks the library screen: book cards, search and subject filtering, the edit dialog, deletion,
 * and the data and licence dialogs. Books come in through add, which imports a generated PDF
 * through the view model and waits for its card to appear. Some tests then change rows directly
 * through the dao to reach states the UI can't easily produce, such as reading progress, a warning
 * or subjects. In those tests the screen is expected to follow the database on its own. menu, card
 * and field find nodes by their visible texts or descriptions.
 */
package app.evrorio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.evrorio.data.Book
import app.evrorio.data.Bookmark
import app.evrorio.ui.humanSize
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val app = appRule()

    /**
     * The file is named after the title, so the imported book's title equals it and single() can
     * find it by title.
     */
    private fun add(title: String, pages: Int = 2): Book {
        app.import(pdf(File(app.activity.cacheDir, "$title.pdf"), pages))
        return app.books().single { it.title == title }.also { app.waitForText(title) }
    }

    private fun menu(book: Book, action: String) {
        // Each card's menu button is described as "Действия: " followed by the book title.
        app.onNodeWithContentDescription("Действия: ${book.title}").performClick()
        app.click(action)
    }

    /**
     * Uses the merged tree, so the card node's Text list holds all the texts shown on the card, in
     * order.
     */
    private fun card(title: String) = app.onNodeWithText(title).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }

    /**
     * Matches the one editable field whose label text is [label].
     */
    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun cardsShowTheirBooks() {
        val book = add("Алгебра", 4)
        // The "4 л." part comes from the 4 sheets written into the PDF; fields never filled in
        // show the fallback texts listed here.
        assertEquals(listOf("Без предмета", "Алгебра", "5 класс", "Авторы не указаны", " Офлайн · 4 л.", "Открыть"), card("Алгебра"))
        // The summary line gives the PDF count and the total size, formatted by the same humanSize
        // that the screen uses.
        app.onNodeWithText("1 PDF · ${humanSize(book.sizeBytes)} · доступны без интернета").assertExists()
        assertNotNull(app.model.loadCover(book))
        runBlocking {
            // Stored progress is 0-based: page 2 here appears on the card as "Лист 3", as checked
            // below.
            app.dao.progress(book.id, 2, 1L)
            // A copy with a new id and a warning goes straight into the dao; no PDF or cover file
            // exists for it.
            app.dao.insert(book.copy(id = "partial", sha256 = "partial", title = "Обрезанный", warning = "Неполный PDF"))
        }
        app.waitForText("Обрезанный")
        assertEquals("Лист 3", card("Алгебра").last())
        assertTrue("Неполный PDF" in card("Обрезанный"))
        // Once the cover file is gone, loadCover must return null rather than a bitmap.
        assertTrue(app.repository.cover(book).delete())
        assertNull(app.model.loadCover(book))
    }

    @Test
    fun searchAndSubjectChipsFilterTheCards() {
        val algebra = add("Алгебра")
        val history = add("История России")
        val atlas = add("Атлас")
        runBlocking {
            // The edit arguments are title, subject, authors, year, part and page rules, in the
            // same order as the dialog's fields.
            app.dao.edit(algebra.id, "Алгебра", "Математика", "Никольский", "2024", "1", "")
            app.dao.edit(history.id, "История России", "История", "Арсентьев", "2023", "2", "")
            app.dao.edit(atlas.id, "Атлас", "География", "", "", "", "")
        }
        // Waits until the edited authors reach the cards, so the searches below see all three
        // edits.
        app.waitForText("Никольский")
        val titles = listOf("Алгебра", "История России", "Атлас")
        fun search(query: String): List<String> {
            // The library screen has only one text field, the search box; the query replaces its
            // whole text.
            app.onNode(hasSetTextAction()).performTextReplacement(query)
            app.waitForIdle()
            return titles.filter { app.shows(it) }
        }
        // Upper case still matches, so matching ignores case.
        assertEquals(listOf("Алгебра"), search("НИКОЛЬСКИЙ"))
        // Surrounding spaces are trimmed before matching.
        assertEquals(listOf("Алгебра"), search(" 2024 "))
        // The fields are joined with spaces, so a query may run from the title into the subject.
        assertEquals(listOf("История России"), search("россии история"))
        assertEquals(emptyList<String>(), search("физика"))
        // An empty result is shown as a text instead of an empty list.
        app.onNodeWithText("Ничего не найдено").assertExists()
        // An empty query shows all three books again.
        assertEquals(titles, search(""))

        // The subject also appears as text on a card, so isSelectable picks the chip and not the
        // card.
        app.onNode(hasText("Математика") and isSelectable()).performClick()
        app.waitForIdle()
        assertEquals(listOf("Алгебра"), titles.filter { app.shows(it) })
        // Retagging the last book of the chosen subject brings back all books.
        runBlocking { app.dao.edit(algebra.id, "Алгебра", "Геометрия", "", "", "", "") }
        // Retagging can change the chip list, so this polls instead of checking once.
        app.waitFor("all books again") { titles.all { app.shows(it) } }
    }

    @Test
    fun editingACardChecksAndSavesItsFields() {
        val book = add("Черновик", 5)
        menu(book, "Изменить сведения")
        // A title of spaces only counts as missing.
        field("Название").performTextReplacement("  ")
        app.click("Сохранить")
        app.onNodeWithText("Укажите название").assertExists()
        field("Название").performTextReplacement("Литература")
        // "9=1" names sheet 9 of a 5-sheet PDF, which is out of range.
        field("Соответствия страниц").performTextReplacement("9=1")
        app.click("Сохранить")
        app.onNodeWithText("Слева нужен лист PDF от 1 до 5, справа — страница учебника от 1").assertExists()
        // Neither rejected save reached the database.
        assertEquals(book, app.books().single())

        field("Соответствия страниц").performTextReplacement("2=1")
        // A blank subject is saved as the "Без предмета" text, as the assertion below shows.
        field("Предмет").performTextReplacement(" ")
        field("Авторы").performTextReplacement("Коровина")
        field("Год").performTextReplacement("2025")
        field("Часть").performTextReplacement("2")
        app.click("Сохранить")
        // The card's line joins the class, part and year.
        app.waitForText("5 класс · часть 2 · 2025")
        val saved = app.books().single()
        assertEquals(listOf("Литература", "Без предмета", "Коровина", "2025", "2", "2=1"),
            listOf(saved.title, saved.subject, saved.authors, saved.year, saved.part, saved.pageRules))
    }

    @Test
    fun deletingABookLeavesNothingOfIt() {
        val kept = add("Оставить")
        val book = add("Удалить насовсем")
        runBlocking {
            // Both books get a bookmark so the test can check that only the deleted book's
            // bookmarks go.
            app.dao.saveBookmark(Bookmark(kept.id, 0))
            app.dao.saveBookmark(Bookmark(book.id, 1))
        }
        menu(book, "Удалить из портфеля")
        // Cancelling the confirmation keeps both books.
        app.click("Отмена")
        assertEquals(2, app.books().size)

        menu(book, "Удалить из портфеля")
        // The exact text match finds the dialog's confirm button, not the longer menu item.
        val confirm = app.onNodeWithText("Удалить").assertExists()
        assertEquals("Локальная копия удалена", app.message { confirm.performClick() })
        assertEquals(listOf(kept.id), app.books().map { it.id })
        val repository = app.repository
        // Both the PDF and the cover of the deleted book must be removed from disk.
        assertFalse(repository.file(book).exists() || repository.cover(book).exists())
        assertTrue(repository.file(kept).exists() && repository.cover(kept).exists())
        // The books folder must hold only the kept book's PDF, with no leftovers.
        assertEquals(listOf("${kept.id}.pdf"), repository.file(kept).parentFile!!.list()!!.toList())
        runBlocking {
            // The deleted book's bookmarks are gone, while the kept book still has its one.
            assertTrue(app.dao.observeBookmarks(book.id).first().isEmpty())
            assertEquals(1, app.dao.observeBookmarks(kept.id).first().size)
        }
    }

    @Test
    fun dataAndPrivacyDialogsShowTheBundledTexts() {
        val book = add("Биология")
        app.onNodeWithContentDescription("Ещё").performClick()
        app.onNodeWithText("Данные и приватность").assertExists()
        // With one book, the dialog gives a count of 1 and that book's formatted size.
        app.onNodeWithText("PDF: 1\nЗанято книгами: ${humanSize(book.sizeBytes)}").assertExists()
        app.click("Политика приватности")
        app.onNodeWithText("Редакция от 1 августа 2026 г.").assertExists()
        app.onNodeWithText("Что передаётся").assertExists()
        app.click("Закрыть")
        app.onNodeWithContentDescription("Ещё").performClick()
        app.click("Open-source и лицензии")
        app.onNodeWithText("Лицензии и источники").assertExists()
        // A substring match, because the name sits inside a longer licence text.
        app.onNodeWithText("kotlinx.coroutines", substring = true).assertExists()
    }
}
