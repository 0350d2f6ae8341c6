package app.evrorio.ui

import android.graphics.Bitmap

/**
 * With both defaults null, RenderedPage() holds neither bitmap nor error.
 */
private data class RenderedPage(
    val bitmap: Bitmap? = null,
    val error: String? = null,
)
