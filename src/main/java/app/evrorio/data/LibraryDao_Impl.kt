/*
 * Maps the books and bookmarks tables to Kotlin objects through Room's SQLite statement API. Every
 * method runs against the database passed to the constructor. Writes run in a transaction through
 * performSuspending, single-row lookups run read-only, and the two observe methods return flows
 * that re-query when the table they watch changes. The insert statements are built once in init as
 * adapters and reused. Every other method prepares its SQL on each call, binds arguments by
 * 1-based position, steps, and closes the statement in a finally block. Reads find columns by
 * name, so the column order in the table does not matter.
 */
package app.evrorio.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "DocumentationAndComments", "ElementNaming", "LocalVariableName", "MaxLineLength")
public class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao {
  /**
   * The database that every query and write runs against, set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Reused for every insert call, so its column list and its bind order must stay aligned position
   * by position.
   */
  private val __insertAdapterOfBook: EntityInsertAdapter<Book>

  private val __insertAdapterOfBookmark: EntityInsertAdapter<Bookmark>
  init {
    this.__db = __db
    // INSERT OR ABORT makes a row that conflicts with a unique or primary key constraint fail with
    // an error rather than replace the stored book.
    this.__insertAdapterOfBook = object : EntityInsertAdapter<Book>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `books` (`id`,`sha256`,`title`,`subject`,`authors`,`year`,`part`,`grades`,`pages`,`sizeBytes`,`fileName`,`coverName`,`lastPage`,`lastOpened`,`importedAt`,`pageRules`,`warning`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the same order as the column list above. The Int
      // fields pages and lastPage are widened to Long because bindLong takes a 64-bit value.
      protected override fun bind(statement: SQLiteStatement, entity: Book) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sha256)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.authors)
        statement.bindText(6, entity.year)
        statement.bindText(7, entity.part)
        statement.bindText(8, entity.grades)
        statement.bindLong(9, entity.pages.toLong())
        statement.bindLong(10, entity.sizeBytes)
        statement.bindText(11, entity.fileName)
        statement.bindText(12, entity.coverName)
        statement.bindLong(13, entity.lastPage.toLong())
        statement.bindLong(14, entity.lastOpened)
        statement.bindLong(15, entity.importedAt)
        statement.bindText(16, entity.pageRules)
        statement.bindText(17, entity.warning)
      }
    }
    // INSERT OR REPLACE means a bookmark that conflicts with an existing row on a unique or
    // primary key removes that row and writes the new one, instead of failing.
    this.__insertAdapterOfBookmark = object : EntityInsertAdapter<Bookmark>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `bookmarks` (`bookId`,`page`,`label`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Bookmark) {
        statement.bindText(1, entity.bookId)
        statement.bindLong(2, entity.page.toLong())
        statement.bindText(3, entity.label)
      }
    }
  }

  /**
   * Runs with read-only false and transaction true, so an insert that aborts on a conflict writes
   * nothing and the error reaches the caller as an exception.
   */
  public override suspend fun insert(book: Book): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBook.insert(_connection, book)
  }

  /**
   * Takes the same write-transaction path as insert, but through the replacing bookmark adapter.
   */
  public override suspend fun saveBookmark(bookmark: Bookmark): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookmark.insert(_connection, bookmark)
  }

  public override fun observeBooks(): Flow<List<Book>> {
    // Most recently opened books come first. Ties fall back to import time: if two books both have
    // lastOpened 0, the one imported at 9 lists before the one imported at 5.
    val _sql: String = "SELECT * FROM books ORDER BY lastOpened DESC, importedAt DESC"
    // The flow watches only the books table. Any write to it re-runs this block and emits a fresh
    // full list; bookmark changes do not trigger it.
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run, and a missing column throws
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfAuthors: Int = getColumnIndexOrThrow(_stmt, "authors")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfPart: Int = getColumnIndexOrThrow(_stmt, "part")
        val _columnIndexOfGrades: Int = getColumnIndexOrThrow(_stmt, "grades")
        val _columnIndexOfPages: Int = getColumnIndexOrThrow(_stmt, "pages")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfCoverName: Int = getColumnIndexOrThrow(_stmt, "coverName")
        val _columnIndexOfLastPage: Int = getColumnIndexOrThrow(_stmt, "lastPage")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfPageRules: Int = getColumnIndexOrThrow(_stmt, "pageRules")
        val _columnIndexOfWarning: Int = getColumnIndexOrThrow(_stmt, "warning")
        val _result: MutableList<Book> = mutableListOf()
        // Each step advances one row. An empty table ends the loop at once, and the flow emits an
        // empty list rather than null.
        while (_stmt.step()) {
          val _item: Book
          // Integers are read as Long and narrowed with toInt for pages and lastPage, so a stored
          // value outside the Int range would wrap.
          _item = Book(
              id = _stmt.getText(_columnIndexOfId),
              sha256 = _stmt.getText(_columnIndexOfSha256),
              title = _stmt.getText(_columnIndexOfTitle),
              subject = _stmt.getText(_columnIndexOfSubject),
              authors = _stmt.getText(_columnIndexOfAuthors),
              year = _stmt.getText(_columnIndexOfYear),
              part = _stmt.getText(_columnIndexOfPart),
              grades = _stmt.getText(_columnIndexOfGrades),
              pages = _stmt.getLong(_columnIndexOfPages).toInt(),
              sizeBytes = _stmt.getLong(_columnIndexOfSizeBytes),
              fileName = _stmt.getText(_columnIndexOfFileName),
              coverName = _stmt.getText(_columnIndexOfCoverName),
              lastPage = _stmt.getLong(_columnIndexOfLastPage).toInt(),
              lastOpened = _stmt.getLong(_columnIndexOfLastOpened),
              importedAt = _stmt.getLong(_columnIndexOfImportedAt),
              pageRules = _stmt.getText(_columnIndexOfPageRules),
              warning = _stmt.getText(_columnIndexOfWarning)
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Finds a book by its content hash, reading with read-only true and no transaction.
   */
  public override suspend fun byHash(hash: String): Book? {
    // LIMIT 1 stops the query at the first match, so if several books share a hash only one is
    // returned, and which one is not defined.
    val _sql: String = "SELECT * FROM books WHERE sha256 = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, hash)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfAuthors: Int = getColumnIndexOrThrow(_stmt, "authors")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfPart: Int = getColumnIndexOrThrow(_stmt, "part")
        val _columnIndexOfGrades: Int = getColumnIndexOrThrow(_stmt, "grades")
        val _columnIndexOfPages: Int = getColumnIndexOrThrow(_stmt, "pages")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfCoverName: Int = getColumnIndexOrThrow(_stmt, "coverName")
        val _columnIndexOfLastPage: Int = getColumnIndexOrThrow(_stmt, "lastPage")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfPageRules: Int = getColumnIndexOrThrow(_stmt, "pageRules")
        val _columnIndexOfWarning: Int = getColumnIndexOrThrow(_stmt, "warning")
        // A single step decides the result: a row gives a Book, and no row gives null.
        val _result: Book?
        if (_stmt.step()) {
          _result = Book(
              id = _stmt.getText(_columnIndexOfId),
              sha256 = _stmt.getText(_columnIndexOfSha256),
              title = _stmt.getText(_columnIndexOfTitle),
              subject = _stmt.getText(_columnIndexOfSubject),
              authors = _stmt.getText(_columnIndexOfAuthors),
              year = _stmt.getText(_columnIndexOfYear),
              part = _stmt.getText(_columnIndexOfPart),
              grades = _stmt.getText(_columnIndexOfGrades),
              pages = _stmt.getLong(_columnIndexOfPages).toInt(),
              sizeBytes = _stmt.getLong(_columnIndexOfSizeBytes),
              fileName = _stmt.getText(_columnIndexOfFileName),
              coverName = _stmt.getText(_columnIndexOfCoverName),
              lastPage = _stmt.getLong(_columnIndexOfLastPage).toInt(),
              lastOpened = _stmt.getLong(_columnIndexOfLastOpened),
              importedAt = _stmt.getLong(_columnIndexOfImportedAt),
              pageRules = _stmt.getText(_columnIndexOfPageRules),
              warning = _stmt.getText(_columnIndexOfWarning)
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping and null-on-miss rule as byHash, but keyed on id.
   */
  public override suspend fun byId(id: String): Book? {
    // There is no LIMIT here, but only the first row is stepped, so any further matches are
    // ignored.
    val _sql: String = "SELECT * FROM books WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfAuthors: Int = getColumnIndexOrThrow(_stmt, "authors")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfPart: Int = getColumnIndexOrThrow(_stmt, "part")
        val _columnIndexOfGrades: Int = getColumnIndexOrThrow(_stmt, "grades")
        val _columnIndexOfPages: Int = getColumnIndexOrThrow(_stmt, "pages")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfCoverName: Int = getColumnIndexOrThrow(_stmt, "coverName")
        val _columnIndexOfLastPage: Int = getColumnIndexOrThrow(_stmt, "lastPage")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfPageRules: Int = getColumnIndexOrThrow(_stmt, "pageRules")
        val _columnIndexOfWarning: Int = getColumnIndexOrThrow(_stmt, "warning")
        val _result: Book?
        if (_stmt.step()) {
          _result = Book(
              id = _stmt.getText(_columnIndexOfId),
              sha256 = _stmt.getText(_columnIndexOfSha256),
              title = _stmt.getText(_columnIndexOfTitle),
              subject = _stmt.getText(_columnIndexOfSubject),
              authors = _stmt.getText(_columnIndexOfAuthors),
              year = _stmt.getText(_columnIndexOfYear),
              part = _stmt.getText(_columnIndexOfPart),
              grades = _stmt.getText(_columnIndexOfGrades),
              pages = _stmt.getLong(_columnIndexOfPages).toInt(),
              sizeBytes = _stmt.getLong(_columnIndexOfSizeBytes),
              fileName = _stmt.getText(_columnIndexOfFileName),
              coverName = _stmt.getText(_columnIndexOfCoverName),
              lastPage = _stmt.getLong(_columnIndexOfLastPage).toInt(),
              lastOpened = _stmt.getLong(_columnIndexOfLastOpened),
              importedAt = _stmt.getLong(_columnIndexOfImportedAt),
              pageRules = _stmt.getText(_columnIndexOfPageRules),
              warning = _stmt.getText(_columnIndexOfWarning)
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches only the bookmarks table, so edits or deletes in books do not re-emit this flow. Any
   * change to bookmarks re-runs the query for this book.
   */
  public override fun observeBookmarks(id: String): Flow<List<Bookmark>> {
    // Sorted by ascending page: bookmarks on pages 12, 3 and 7 come back as 3, 7, 12.
    val _sql: String = "SELECT * FROM bookmarks WHERE bookId=? ORDER BY page"
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: MutableList<Bookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: Bookmark
          // page is narrowed from Long to Int, the same way as pages in Book.
          _item = Bookmark(
              bookId = _stmt.getText(_columnIndexOfBookId),
              page = _stmt.getLong(_columnIndexOfPage).toInt(),
              label = _stmt.getText(_columnIndexOfLabel)
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the six editable fields in one statement. Fields such as lastPage, lastOpened and
   * sha256 keep their stored values.
   */
  public override suspend fun edit(
    id: String,
    title: String,
    subject: String,
    authors: String,
    year: String,
    part: String,
    rules: String,
  ): Unit {
    val _sql: String = "UPDATE books SET title=?, subject=?, authors=?, year=?, part=?, pageRules=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 1 through 6 follow the SET order, and position 7 binds the WHERE id.
        // Reordering the SQL without renumbering would write values into the wrong columns.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, subject)
        _argIndex = 3
        _stmt.bindText(_argIndex, authors)
        _argIndex = 4
        _stmt.bindText(_argIndex, year)
        _argIndex = 5
        _stmt.bindText(_argIndex, part)
        _argIndex = 6
        _stmt.bindText(_argIndex, rules)
        _argIndex = 7
        _stmt.bindText(_argIndex, id)
        // One step runs the update. An id that matches no row changes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records reading position and time together. For example, progress(id, 42, t) sets lastPage to
   * 42 and lastOpened to t, which also moves the book in observeBooks since that sorts on
   * lastOpened.
   */
  public override suspend fun progress(
    id: String,
    page: Int,
    time: Long,
  ): Unit {
    val _sql: String = "UPDATE books SET lastPage=?, lastOpened=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, page.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, time)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit {
    // Removes only the book row; this statement does not touch the bookmarks for that id.
    val _sql: String = "DELETE FROM books WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeBookmark(id: String, page: Int): Unit {
    // Both bookId and page must match, so only bookmarks on that exact page of that book are
    // removed. A pair that is not stored is a silent no-op.
    val _sql: String = "DELETE FROM bookmarks WHERE bookId=? AND page=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, page.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to text or an integer, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
