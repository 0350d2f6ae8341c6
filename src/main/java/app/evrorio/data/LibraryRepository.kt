/*
 * Imports PDFs into app-private storage, keeps one copy and one JPEG cover per content hash,
 * deletes books and builds a three-page demo PDF. importPdf streams the source into a .partial
 * file while hashing it, then either returns the existing row for that hash or reads the page
 * count, renders a cover, renames the copy and inserts the row. importPdf, cleanInterruptedImports
 * and delete all run on the IO dispatcher under one mutex, so none of them sees another's
 * half-written files. addDemo writes a temporary PDF and sends it through importPdf, then edits
 * the stored row.
 */
package app.evrorio.data

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.OpenableColumns

import app.evrorio.reader.PdfTools

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Stores each book's PDF as booksDir/<sha256>.pdf and its cover as coversDir/<sha256>.jpg, so a
 * book's content hash fixes both file names.
 */
class LibraryRepository(
    private val context: Context,
    val dao: LibraryDao
) {
    /**
     * The mutex is not reentrant, so no code holding it may call importPdf; addDemo calls
     * importPdf without taking it.
     */
    private val importMutex = Mutex()
    /**
     * Both directories are created when the repository is constructed, before any import or delete
     * runs.
     */
    private val booksDir = File(context.filesDir, "books").apply { mkdirs() }
    private val coversDir = File(context.filesDir, "covers").apply { mkdirs() }
    /**
     * The bundled catalogue is parsed on the first hash lookup only; it is keyed by its sha256
     * text, and a later entry with the same hash replaces an earlier one.
     */
    private val knownBooks by lazy {
        val bundled = context.assets.open("known-books.json")
            .bufferedReader()
            .use { JSONObject(it.readText()).getJSONArray("books") }

        buildMap {
            for (index in 0 until bundled.length()) {
                val book = bundled.getJSONObject(index)
                put(book.getString("sha256"), book)
            }
        }
    }

    fun file(book: Book): File = File(booksDir, book.fileName)
    fun cover(book: Book): File = File(coversDir, book.coverName)

    /**
     * Removes copies left by imports that ended abruptly; the lock stops it from deleting the
     * .partial of an import that is still running.
     */
    suspend fun cleanInterruptedImports() = withContext(Dispatchers.IO) {
        importMutex.withLock {
            booksDir.listFiles()
                ?.filter { it.extension == "partial" }
                ?.forEach { it.delete() }
        }
    }

    suspend fun importPdf(
        uri: Uri,
        onProgress: (ImportProgress) -> Unit = {}
    ): ImportResult = withContext(Dispatchers.IO) {
        importMutex.withLock {
            // A null size means the provider did not report one; the limit and space checks then
            // happen only inside the copy loop.
            val (source, knownSize) = context.sourceMetadata(uri)

            require(knownSize == null || knownSize <= 512L * 1024L * 1024L) {
                "Пока поддерживаются PDF до 512 МБ"
            }
            // Requires 16 MiB of free space beyond the file itself as headroom.
            require(knownSize == null || knownSize + 16L * 1024 * 1024 < booksDir.usableSpace) {
                "Недостаточно свободного места для копии PDF"
            }

            val partial = File(booksDir, "${UUID.randomUUID()}.partial")
            var finalFile: File? = null
            var transactionComplete = false
            var finalCover: File? = null
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var copied = 0L
                var lastProgressBytes = 0L
                // The data is hashed and written in the same pass, so the source is read only
                // once.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    partial.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                        while (true) {
                            // Cancellation is checked between chunks; the finally block then
                            // deletes the partial copy.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Enforces the 512 MiB limit on the bytes actually read, because a
                            // reported size can be missing or wrong.
                            require(copied <= 512L * 1024L * 1024L) { "Пока поддерживаются PDF до 512 МБ" }
                            if (booksDir.usableSpace < read + 16L * 1024 * 1024) {
                                throw IOException("Недостаточно свободного места")
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // Report progress every 512 KiB and once the known size is reached.
                            if (copied - lastProgressBytes >= 512L * 1024L ||
                                (knownSize != null && copied == knownSize)
                            ) {
                                onProgress(ImportProgress(source, copied, knownSize))
                                lastProgressBytes = copied
                            }
                        }
                    }
                } ?: throw IOException("Не удалось прочитать выбранный файл")
                require(copied > 0) { "Выбранный файл пуст" }

                // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                // 64-character id that must match the catalogue's sha256 keys.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                // A duplicate returns the stored book flagged true; finalFile is still null, so
                // the finally block deletes only the partial copy.
                dao.byHash(hash)?.let { return@withLock ImportResult(it, true) }

                // Maps PdfTools failures to IllegalArgumentException, the same type require
                // throws, so callers get a single error type for bad input.
                val pages = try {
                    PdfTools.pageCount(partial)
                } catch (error: SecurityException) {
                    throw IllegalArgumentException("PDF защищён паролем. Выберите доступный для чтения файл")
                } catch (error: IOException) {
                    throw IllegalArgumentException("Файл повреждён или не является поддерживаемым PDF")
                }
                val known = knownBooks[hash]
                val book = Book(
                    id = hash,
                    sha256 = hash,
                    title = known.textField("title")
                        .ifBlank { source.substringBeforeLast('.', source).replace('_', ' ').take(180) },
                    subject = known.textField("subject").ifBlank { "Без предмета" },
                    authors = known?.optJSONArray("authors")
                        ?.let { authors -> (0 until authors.length()).joinToString(", ") { authors.getString(it) } }
                        .orEmpty(),
                    year = known.textField("year"),
                    part = known.textField("part"),
                    grades = known?.optJSONArray("grades")
                        ?.let { grades -> (0 until grades.length()).joinToString(", ") { grades.getInt(it).toString() } }
                        ?: "5",
                    pages = pages,
                    sizeBytes = copied,
                    fileName = "$hash.pdf",
                    coverName = "$hash.jpg",
                    pageRules = if (known?.optString("id") == "book-01") "1=3" else "",
                    warning = if (known.textField("completeness") == "incomplete")
                        "Неполный PDF: файл заканчивается на странице 44"
                    else ""
                )

                val coverFile = File(coversDir, book.coverName)
                // The cover path is recorded before it is written, so the finally block can delete
                // a partly written cover.
                finalCover = coverFile
                val cover = PdfTools.render(partial, 0, 340)
                try {
                    coverFile.outputStream().use { cover.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                } finally {
                    // The bitmap is recycled even if compression throws.
                    cover.recycle()
                }

                val finalBook = File(booksDir, "$hash.pdf")

                // Move the copy into place and insert the row without cancellation.
                withContext(NonCancellable) {
                    if (!partial.renameTo(finalBook)) {
                        throw IllegalStateException("Не удалось сохранить копию PDF")
                    }
                    finalFile = finalBook
                    dao.insert(book)
                    transactionComplete = true
                }
                ImportResult(book, false)
            } finally {
                partial.delete()
                if (!transactionComplete) {
                    finalFile?.delete()
                    finalCover?.delete()
                }
            }
        }
    }

    /**
     * Removes the row, the PDF and the cover, in that order of commitment: the PDF is renamed
     * aside first so a failed database delete can put it back.
     */
    suspend fun delete(book: Book) = withContext(Dispatchers.IO) {
        importMutex.withLock {
            val source = file(book)
            val hidden = File(booksDir, "${book.id}.deleted")
            // Hide the file first and restore it if the database delete fails.
            if (source.exists() && !source.renameTo(hidden)) throw IOException("Не удалось удалить локальную копию")
            try {
                dao.delete(book.id)
            } catch (error: Throwable) {
                // If the source did not exist there is nothing hidden, and this rename simply
                // fails.
                hidden.renameTo(source)
                throw error
            }
            hidden.delete()
            // The cover is removed only after the row is gone, and its result is not checked.
            cover(book).delete()
        }
    }

    /**
     * Draws three 595 by 842 point pages, each with a header, a title and help text, then imports
     * them like a user file. If the demo's hash is already stored, importPdf returns the existing
     * row and the edit is applied to it again.
     */
    suspend fun addDemo(): Book = withContext(Dispatchers.IO) {
        val temporary = File(context.cacheDir, "Лёгкий портфель — пример.pdf")
        try {
            val doc = PdfDocument()
            try {
                for (number in 1..3) {
                    val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create())
                    page.canvas.apply {
                        drawColor(0xFFFFFCF5.toInt())
                        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                            color = 0xFF176454.toInt()
                            textSize = 17f
                        }
                        drawText("ЛЁГКИЙ ПОРТФЕЛЬ  /  5 КЛАСС", 42f, 65f, paint)
                        paint.textSize = 34f
                        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                        drawText(listOf("Все учебники рядом", "Читать удобно", "Готово к урокам")[number - 1], 42f, 145f, paint)
                        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        paint.textSize = 18f
                        paint.color = 0xFF303C38.toInt()
                        val lines = when (number) {
                            1 -> listOf(
                                "Это небольшой демонстрационный PDF.",
                                "",
                                "Добавьте свои учебники через кнопку «Добавить PDF».",
                                "Копии сохранятся на устройстве и будут доступны",
                                "даже без интернета.",
                                "",
                                "Предмет, авторов и часть можно изменить",
                                "в карточке учебника."
                            )
                            2 -> listOf(
                                "Увеличивайте страницу двумя пальцами.",
                                "Двойное нажатие переключает увеличение.",
                                "",
                                "Свайп влево или вверх — следующий лист.",
                                "Вправо или вниз — предыдущий лист.",
                                "Номер листа внизу открывает быстрый переход.",
                                "",
                                "Кнопка закладки сохранит важную страницу.",
                                "Место чтения запоминается автоматически."
                            )
                            else -> listOf(
                                "Лист PDF и страница учебника могут отличаться.",
                                "Настройте их соответствие в карточке книги.",
                                "",
                                "Например, запись 4=3 означает:",
                                "четвёртый лист PDF — третья страница учебника.",
                                "",
                                "Это собственный пример проекта.",
                                "Он не содержит страниц школьных учебников."
                            )
                        }
                        lines.forEachIndexed { index, line -> drawText(line, 42f, 220f + index * 32f, paint) }
                        paint.color = 0xFF176454.toInt()
                        drawText("$number", 285f, 795f, paint)
                    }
                    doc.finishPage(page)
                }
                // The PDF is written before close, which the finally block always performs.
                temporary.outputStream().use { doc.writeTo(it) }
            } finally {
                doc.close()
            }
            val result = importPdf(Uri.fromFile(temporary))
            // Overwrites the stored metadata with fixed demo values, then re-reads the row so the
            // returned Book reflects the edit.
            dao.edit(result.book.id, "Знакомство с портфелем", "Пример", "Лёгкий портфель", "2026", "", "1=1")
            dao.byId(result.book.id)!!
        } finally {
            // The temporary file is deleted even if drawing, importing or editing throws.
            temporary.delete()
        }
    }

    /**
     * Reads the display name and size for the import. File URIs keep the name from the path and an
     * unknown size.
     */
    private fun Context.sourceMetadata(uri: Uri): Pair<String, Long?> {
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "Учебник.pdf"
        var size: Long? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let {
                            name = cursor.getString(it) ?: name
                        }
                        cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let {
                            // A null or negative size is treated as unknown.
                            if (!cursor.isNull(it)) size = cursor.getLong(it).takeIf { value -> value >= 0 }
                        }
                    }
                }
        }
        return Pair(name, size)
    }

    /**
     * Returns empty text for a missing catalogue entry, a missing field or the text "null", which
     * is what optString gives for a JSON null, so callers can fall back with ifBlank.
     */
    private fun JSONObject?.textField(name: String): String {
        val value = this?.optString(name, "").orEmpty()
        return if (value == "null") "" else value
    }
}
