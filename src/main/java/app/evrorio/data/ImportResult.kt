/*
 * Pairs an imported Book with a flag marking it as a duplicate.
 */
package app.evrorio.data

data class ImportResult(val book: Book, val duplicate: Boolean)
