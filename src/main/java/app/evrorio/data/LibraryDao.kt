/*
 * Room data access for the books and bookmarks tables. Flow queries stay live, while suspend
 * functions do one-off reads and writes.
 */
package app.evrorio.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    /**
     * Sorted by grades, then subject, then title, and re-emitted whenever books changes.
     */
    @Query("SELECT * FROM books ORDER BY grades, subject, title")
    fun observeBooks(): Flow<List<Book>>

    /**
     * LIMIT 1 returns at most one row, even when several books share a hash.
     */
    @Query("SELECT * FROM books WHERE sha256 = :hash LIMIT 1")
    suspend fun byHash(hash: String): Book?

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun byId(id: String): Book?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(book: Book)

    @Query("DELETE FROM books WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Rewrites only these metadata columns, leaving the hash and reading progress untouched.
     */
    @Query("UPDATE books SET title=:title, subject=:subject, authors=:authors, year=:year, part=:part, pageRules=:rules WHERE id=:id")
    suspend fun edit(id: String, title: String, subject: String, authors: String, year: String, part: String, rules: String)

    @Query("UPDATE books SET lastPage=:page, lastOpened=:time WHERE id=:id")
    suspend fun progress(id: String, page: Int, time: Long)

    @Query("SELECT * FROM bookmarks WHERE bookId=:id ORDER BY page")
    fun observeBookmarks(id: String): Flow<List<Bookmark>>

    /**
     * IGNORE skips a bookmark that clashes with an existing key, so a repeated save adds nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun saveBookmark(bookmark: Bookmark)

    @Query("DELETE FROM bookmarks WHERE bookId=:id AND page=:page")
    suspend fun removeBookmark(id: String, page: Int)
}
