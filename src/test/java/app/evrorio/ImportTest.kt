package app.evrorio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun demoTextbookOpensInTheReader() {
        app.click("Добавить демо-учебник")
        app.waitForText("Лист 1 из 3")
        app.waitForText("Знакомство с портфелем")
        val book = app.books().single()
        assertEquals(listOf("Знакомство с портфелем", "Пример", "Лёгкий портфель", "2026", "1=1"),
            listOf(book.title, book.subject, book.authors, book.year, book.pageRules))
        assertEquals(3, book.pages)
        app.waitFor("the rendered page") { app.onAllNodesWithTag("pdf-page-1").fetchSemanticsNodes().isNotEmpty() }
    }
}
