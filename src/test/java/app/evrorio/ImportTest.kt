/*
 * Checks PDF import from start to finish through the real activity. Test files are written by pdf
 * into the cache and reach the app in one of two ways: through the system picker, which pick
 * answers, or straight through the view model's import. Each outcome is checked in three places:
 * the snackbar text that message returns, the rows from books(), and the files under filesDir.
 * Each test expects to begin with an empty library, so single() and the exact counts hold only for
 * the books that test adds.
 */
package app.evrorio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule val app = appRule()

    /**
     * A getter, so it always resolves against the current activity's cache directory; pdf creates
     * the folder on first use.
     */
    private val source get() = File(app.activity.cacheDir, "picked")
    /**
     * Where the import keeps its copies, named by content hash plus ".pdf", and where an
     * interrupted import leaves a ".partial" file.
     */
    private val books get() = File(app.activity.filesDir, "books")

    @Test
    fun importsTwoPdfsThroughThePicker() {
        // Underscores in the file name become spaces in the title, and the extension is dropped:
        // "Математика_5_класс.pdf" is expected as "Математика 5 класс".
        val first = pdf(File(source, "Математика_5_класс.pdf"), 2)
        val second = pdf(File(source, "История.pdf"), 3)
        // With an empty library this button opens the picker; pick then checks that the started
        // intent is ACTION_OPEN_DOCUMENT.
        app.click("Добавить PDF")
        // Both URIs travel in one clip, so the library reports them together as one count of 2.
        assertEquals("Добавлено: 2", app.message { app.pick(Uri.fromFile(first), Uri.fromFile(second)) })
        app.waitForText("Математика 5 класс")
        for (file in listOf(first, second)) {
            // Each signed byte is formatted as two lowercase hex digits, because the formatter
            // adds 256 to negative bytes, giving a 64-character id equal to the book's id.
            val hash = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            val book = app.books().single { it.id == hash }
            // The stored copy must match the picked file byte for byte.
            assertArrayEquals(file.readBytes(), File(books, "$hash.pdf").readBytes())
            // Each book also gets a JPEG cover, named by the same hash, in a covers folder.
            val cover = BitmapFactory.decodeFile(File(app.activity.filesDir, "covers/$hash.jpg").path)
            // The blank page starts white, so the cover is white where nothing is painted.
            val pixel = cover.getPixel(cover.width / 2, cover.height - 1)
            // The check allows values above 240 rather than exactly 255, leaving room for JPEG
            // compression error in the white area.
            assertTrue(listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)).all { it > 240 })
            assertEquals(file.length(), book.sizeBytes)
        }
        // Page counts come from the PDFs themselves: 2 and 3 blank pages were written.
        assertEquals(setOf("Математика 5 класс" to 2, "История" to 3), app.books().map { it.title to it.pages }.toSet())
        // With books in the library, «Добавить» opens the picker.
        app.onNodeWithText("Добавить", useUnmergedTree = true).performClick()
        // Picking identical bytes again is matched by hash and reported as already in the library
        // rather than added.
        assertEquals("Уже в библиотеке: 1", app.message { app.pick(Uri.fromFile(first)) })
    }

    @Test
    fun demoTextbookOpensInTheReader() {
        // On an empty library this adds a bundled 3-sheet textbook and opens it in the reader
        // straight away.
        app.click("Добавить демо-учебник")
        app.waitForText("Лист 1 из 3")
        app.waitForText("Знакомство с портфелем")
        val book = app.books().single()
        // The demo carries its own metadata; the rule "1=1" numbers sheet 1 as printed page 1.
        assertEquals(listOf("Знакомство с портфелем", "Пример", "Лёгкий портфель", "2026", "1=1", 3),
            listOf(book.title, book.subject, book.authors, book.year, book.pageRules, book.pages))
        app.waitForSheet(1)
    }

    @Test
    fun startRemovesInterruptedImports() {
        // The leftover is written before a second MainActivity starts, so the expected deletion
        // can only come from startup.
        val leftover = File(books, "interrupted.partial").apply { writeText("half a PDF") }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Polls for up to 20 seconds, as waitFor allows, since the cleanup need not finish
            // before launch returns.
            app.waitFor("the cleanup") { !leftover.exists() }
        }
    }

    @Test
    fun failedAndRepeatedImportsAreToldAndLeaveNothing() {
        // The empty file's mkdirs also creates the folder that notes.pdf is written into next; pdf
        // makes its own folder for the locked file.
        val cases = listOf(
            File(source, "empty.pdf").apply { parentFile.mkdirs(); writeBytes(ByteArray(0)) } to "Не добавлено: 1. Выбранный файл пуст",
            File(source, "notes.pdf").apply { writeText("not a PDF at all") } to
                "Не добавлено: 1. Файл повреждён или не является поддерживаемым PDF",
            pdf(File(source, "locked.pdf"), 1, password = "secret") to
                "Не добавлено: 1. PDF защищён паролем. Выберите доступный для чтения файл",
        )
        // Each file is imported alone so that each failure reason gets its own message.
        for ((file, message) in cases) assertEquals(message, app.import(file))
        assertTrue(app.books().isEmpty())
        // The books folder must exist but stay empty: a failed import leaves neither a final file
        // nor a partial one.
        assertEquals(emptyList<String>(), books.list()!!.toList())

        val known = pdf(File(source, "known.pdf"), 1)
        app.import(known)
        assertEquals("Уже в библиотеке: 1", app.import(known))
        assertEquals(1, app.books().size)

        // Two new files, one duplicate and one broken file: the message lists added, already
        // present and failed, in that order.
        val mixed = app.import(pdf(File(source, "a.pdf"), 1), known, cases[1].first, pdf(File(source, "b.pdf"), 2))
        assertEquals("Добавлено: 2. Уже в библиотеке: 1. Не добавлено: 1. Файл повреждён или не является поддерживаемым PDF", mixed)
        // The known book plus a.pdf and b.pdf; the duplicate and the broken file add nothing.
        assertEquals(3, app.books().size)
        assertFalse(books.list()!!.any { it.endsWith(".partial") })
    }

    @Test
    fun contentSourceGivesTheTitleFromItsDisplayName() {
        // The file has no extension or useful name, so the title can come only from the provider's
        // display name.
        PdfProvider.file = pdf(File(source, "served"), 4)
        // Registers the provider under the authority used in the content URI below.
        Robolectric.setupContentProvider(PdfProvider::class.java, "app.evrorio.test")
        // Goes straight to the view model, skipping the picker; the "42" path is ignored by the
        // provider.
        assertEquals("Добавлено: 1", app.message { app.model.import(listOf(Uri.parse("content://app.evrorio.test/42"))) })
        // The display name "Русский_язык_часть_1.pdf" yields the title, with underscores turned
        // into spaces and the extension dropped.
        assertEquals("Русский язык часть 1" to 4, app.books().single().let { it.title to it.pages })
    }

    /** A document provider as the picker hands one on: display name, size and the bytes. */
    class PdfProvider : ContentProvider() {
        /**
         * Kept in the companion so the test can set it before the provider instance is created.
         */
        companion object { lateinit var file: File }
        override fun onCreate() = true
        /**
         * Returns one row for any URI or projection, giving both the name and the real byte
         * length.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("Русский_язык_часть_1.pdf", file.length())) }
        /**
         * The app reads the bytes through this descriptor, opened read-only on the set file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
