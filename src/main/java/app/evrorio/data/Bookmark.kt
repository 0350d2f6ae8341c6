/*
 * Defines the Room row for a labelled page bookmark.
 */
package app.evrorio.data

import androidx.room.Entity

/**
 * The composite key allows one bookmark per page per book, so a duplicate pair conflicts.
 */
@Entity(tableName = "bookmarks", primaryKeys = ["bookId", "page"])
data class Bookmark(val bookId: String, val page: Int, val label: String = "")
