/*
 * Checks the reader. Each test imports a generated PDF, may set page rules through dao.edit, opens
 * the book from its card, and waits for sheets through the "pdf-page-N" tags that waitForSheet
 * polls. Sheet numbers in the UI and in the tags start at 1, while stored progress and bookmark
 * pages start at 0, as the assertions show: sheet 2 is stored as lastPage 1, and a bookmark on
 * sheet 4 as page 3. A rule such as "2=5" makes sheet 2 printed page 5 and numbers the sheets
 * after it in turn.
 */
package app.evrorio

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import app.evrorio.data.Book
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val app = appRule()

    /** Imports a book of [pages] sheets with page [rules] and opens it from its card. */
    private fun open(pages: Int, rules: String = ""): Book {
        // Always the same file name, so each test has a single book titled "Учебник".
        app.import(pdf(File(app.activity.cacheDir, "Учебник.pdf"), pages))
        val book = app.books().single()
        // Keeps the title and subject but clears authors, year and part while setting the rules.
        if (rules.isNotEmpty()) runBlocking { app.dao.edit(book.id, book.title, book.subject, "", "", "", rules) }
        app.waitForText("Учебник")
        app.click("Учебник")
        sheet(1)
        return book
    }

    private fun sheet(number: Int) = app.waitForSheet(number)

    private fun button(description: String) = app.onNodeWithContentDescription(description).performClick()

    /**
     * Swiping left goes forward and swiping right goes back, on the page view tagged with that
     * sheet.
     */
    private fun swipe(number: Int, left: Boolean) = app.onNodeWithTag("pdf-page-$number").performTouchInput { if (left) swipeLeft() else swipeRight() }

    private fun stored() = app.books().single()

    private fun jump(number: String) {
        // Only the jump dialog has a text field while it is open.
        app.onNode(hasSetTextAction()).performTextReplacement(number)
        app.click("Перейти")
    }

    @Test
    fun pagesTurnByArrowsAndSwipesAndProgressIsSaved() {
        val book = open(3)
        button("Вперёд")
        sheet(2)
        button("Вперёд")
        sheet(3)
        // On the last sheet the forward arrow is disabled.
        app.onNodeWithContentDescription("Вперёд").assertIsNotEnabled()
        swipe(3, left = true)
        // A forward swipe on the last sheet does nothing.
        app.onNodeWithText("Лист 3 из 3").assertExists()
        swipe(3, left = false)
        sheet(2)
        swipe(2, left = true)
        sheet(3)
        // The top bar's back arrow comes first, the bottom bar's previous sheet second.
        app.onAllNodesWithContentDescription("Назад")[1].performClick()
        sheet(2)
        // Sheet 2 is saved as 0-based page 1, so this polls until the write lands.
        app.waitFor("the saved page") { stored().lastPage == 1 }
        assertTrue(stored().lastOpened > 0)

        // A book imported later than this one still comes after it once this one is read.
        runBlocking { app.dao.insert(book.copy(id = "later", sha256 = "later", title = "Атлас", importedAt = book.importedAt + 1)) }
        // The top bar's back arrow leaves the reader: no book stays active, and the card shows the
        // saved sheet.
        app.onAllNodesWithContentDescription("Назад")[0].performClick()
        app.waitForText("Лист 2")
        assertEquals(null, app.model.activeId.value)
        // The read book is listed before the one imported later.
        assertEquals(listOf(book.id, "later"), app.books().map { it.id })
    }

    @Test
    fun aPageThatFailsToRenderCanBeRetried() {
        val book = open(2)
        val file = app.repository.file(book)
        val bytes = file.readBytes()
        // Overwriting the stored copy breaks only the next render; sheet 1 is already on screen.
        file.writeText("damaged")
        button("Вперёд")
        app.waitForText("Не удалось показать этот лист. Попробуйте ещё раз или откройте соседний.")
        file.writeBytes(bytes)
        // With the bytes restored, retrying renders sheet 2.
        app.click("Повторить")
        sheet(2)
    }

    @Test
    fun zoomKeepsThePageUntilItIsReset() {
        open(2)
        // A double tap zooms in, and a swipe then pans the page instead of turning it.
        app.onNodeWithTag("pdf-page-1").performTouchInput { doubleClick() }
        swipe(1, left = true)
        app.waitForIdle()
        app.onNodeWithText("Лист 1 из 2").assertExists()
        button("Сбросить масштаб")
        // After reset, the same swipe turns to sheet 2 again.
        swipe(1, left = true)
        sheet(2)
    }

    @Test
    fun jumpDialogGoesToASheetOrAPrintedPage() {
        // Under "2=5", sheet 1 has no printed page, and sheets 2 to 5 are printed pages 5 to 8.
        open(5, "2=5")
        app.click("Лист 1 из 5")
        app.onNodeWithText("Перейти к листу").assertExists()
        // 9 is past the 5 sheets, so an error is shown and the dialog stays open.
        jump("9")
        app.onNodeWithText("Введите номер от 1 до 5").assertExists()
        jump("4")
        sheet(4)

        app.click("Лист 4 из 5")
        app.click("Страница учебника")
        // In printed-page mode the field starts at 7, sheet 4's printed page.
        app.onNode(hasSetTextAction() and hasText("7")).assertExists()
        jump("3")
        // Page 3 lies below 5 and so outside every range.
        app.onNodeWithText("Этой страницы нет в заданных диапазонах").assertExists()
        // Printed page 6 is sheet 3, as 2 + (6 − 5).
        jump("6")
        sheet(3)
    }

    @Test
    fun bookmarksAndPrintedPageNumbers() {
        val book = open(4, "2=5")
        // This hint appears at the sheet label on sheet 1.
        app.onNodeWithText("Нажмите для перехода").assertExists()
        button("Добавить закладку")
        app.waitFor("the bookmark") { app.onAllNodesWithContentDescription("Убрать закладку").fetchSemanticsNodes().isNotEmpty() }
        repeat(3) { button("Вперёд") }
        sheet(4)
        // Sheet 4 is 3 sheets past rule sheet 2, giving printed page 5 + 3 = 7.
        app.onNodeWithText("Страница учебника 7").assertExists()
        button("Добавить закладку")
        // The second bookmark is confirmed through the dao, since the button's description alone
        // can't count bookmarks.
        app.waitFor("two bookmarks") { runBlocking { app.dao.observeBookmarks(book.id).first() }.size == 2 }
        app.onAllNodesWithContentDescription("Назад")[1].performClick()
        sheet(3)
        button("Закладки")
        app.waitForText("Мои закладки")
        // Listed in page order, with printed numbers where the rules give one.
        val (first, last) = listOf("Страница учебника 1", "Страница учебника 7").map { app.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(first < last)
        app.click("Страница учебника 1")
        sheet(1)
        button("Убрать закладку")
        // Only the bookmark on sheet 4 remains, stored as 0-based page 3.
        app.waitFor("one bookmark left") { runBlocking { app.dao.observeBookmarks(book.id).first() }.map { it.page } == listOf(3) }
    }

    @Test
    fun editingFromTheReaderAndGoingBack() {
        open(2)
        button("Редактировать книгу")
        app.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Физика")
        app.click("Сохранить")
        app.waitForText("Физика")
        // Recreating the activity must keep the open book, now at sheet 1 with its new title.
        app.activityRule.scenario.recreate()
        sheet(1)
        app.onNodeWithText("Физика").assertExists()
        // System back leaves the reader for the library, where the card still shows the edited
        // title.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForText("Лист 1")
        app.onNodeWithText("Физика").assertExists()
    }

    @Test
    fun progressIsClampedToTheBook() {
        app.import(pdf(File(app.activity.cacheDir, "Учебник.pdf"), 10))
        val book = app.books().single()
        // No reader is opened; progress is called directly, and 12 is past the 10 sheets, so it is
        // stored as the last index, 9.
        app.runOnUiThread { app.model.progress(book, 12) }
        app.waitFor("the last page") { stored().lastPage == 9 }
        app.runOnUiThread { app.model.progress(book, -3) }
        // A negative page is stored as 0.
        app.waitFor("the first page") { stored().lastPage == 0 }
    }
}
