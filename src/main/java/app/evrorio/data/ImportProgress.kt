/*
 * Reports how far a named import has been copied; total may be null.
 */
package app.evrorio.data

data class ImportProgress(val name: String, val copied: Long, val total: Long?)
