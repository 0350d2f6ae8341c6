/*
 * Pairs a 1-based PDF leaf with the printed page it starts.
 */
package app.evrorio.reader

data class PageRule(val pdfLeaf: Int, val printedPage: Int)
