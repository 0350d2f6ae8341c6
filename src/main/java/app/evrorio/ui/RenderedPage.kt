package app.evrorio.ui

import android.graphics.Bitmap
import androidx.compose.runtime.IntState
import app.evrorio.LibraryViewModel
import app.evrorio.data.Book
import app.evrorio.reader.PdfTools

/**
 * With both defaults null, RenderedPage() holds neither bitmap nor error.
 */
internal data class RenderedPage(
    val bitmap: Bitmap? = null,
    val error: String? = null,
)

/**
 * Renders the current page of the book's local copy at the given width in pixels.
 */
internal fun renderPage(model: LibraryViewModel, book: Book, width: Int, page: IntState): RenderedPage =
    RenderedPage(PdfTools.render(model.repository.file(book), page.intValue, width))
