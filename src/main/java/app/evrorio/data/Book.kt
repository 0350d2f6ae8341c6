/*
 * Defines the Room row for the books table, holding one imported book's file metadata and reading
 * progress.
 */
package app.evrorio.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the primary key. The importedAt default is taken when the object is constructed, not
 * when it is inserted. lastPage and lastOpened start at zero.
 */
@Entity(tableName = "books")
data class Book(
    @PrimaryKey val id: String,
    val sha256: String,
    val title: String,
    val subject: String,
    val authors: String = "",
    val year: String = "",
    val part: String = "",
    val grades: String = "5",
    val pages: Int,
    val sizeBytes: Long,
    val fileName: String,
    val coverName: String,
    val lastPage: Int = 0,
    val lastOpened: Long = 0,
    val importedAt: Long = System.currentTimeMillis(),
    val pageRules: String = "", val warning: String = "",
)
