/*
 * Opens a PDF file read-only to count its pages or to render one page into a white ARGB_8888
 * bitmap. Each call opens and closes its own descriptor, renderer and page through use, so no
 * state is kept between calls.
 */
package app.evrorio.reader

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.math.min
import kotlin.math.sqrt

object PdfTools {
    fun pageCount(file: File): Int = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            require(renderer.pageCount > 0) { "В PDF нет страниц" }
            // require throws IllegalArgumentException with its message for a document with no
            // pages.
            renderer.pageCount
        }
    }

    /**
     * An out-of-range index is clamped to the first or last page.
     */
    fun render(file: File, index: Int, requestedWidth: Int): Bitmap = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(index.coerceIn(0, renderer.pageCount - 1)).use { page ->
                val pageRatio = page.height.toDouble() / page.width
                // Caps the bitmap at about six million pixels.
                val memoryLimitedWidth = sqrt(6_000_000.0 / pageRatio).toInt()
                // For a page ratio of 1.414 the limit is 2059, so a request of 3000 becomes 2059
                // wide and 2911 tall, about 5.99 million pixels.
                val width = min(requestedWidth.coerceIn(160, 3_200), memoryLimitedWidth).coerceAtLeast(1)
                val height = (width * pageRatio).toInt().coerceAtLeast(1)
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { out ->
                    try {
                        // Fills the bitmap first so that areas the page does not paint show white
                        // rather than transparent.
                        out.eraseColor(Color.WHITE)
                        page.render(out, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    } catch (e: Throwable) {
                        // Frees the pixel memory of the bitmap the caller will never receive, then
                        // rethrows the original error.
                        out.recycle()
                        throw e
                    }
                }
            }
        }
    }
}
