/*
 * Defines the SQLite schema for a book library and hooks it into Room: a books table with a unique
 * sha256 index, and a bookmarks table keyed by book and page that references books. Room calls the
 * delegate from createOpenDelegate to create, drop, open, pre-migrate and validate the database.
 * On every open, foreign-key enforcement is switched on before invalidation tracking starts. The
 * invalidation tracker and clearAllTables each list the same two tables, so a new table must be
 * added to both lists as well as to the create, drop and validation steps.
 */
package app.evrorio.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ClassName")
public class LibraryDatabase_Impl : LibraryDatabase() {
  /**
   * Created on the first call to library() and reused for the life of this database object; lazy's
   * default mode is synchronized, so concurrent first calls still get one instance.
   */
  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version is 1; the first hash must equal the value inserted into room_master_table
    // below, since Room compares the stored hash with this one on open to detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "45a78532c7d7d1d8c631eecbeb185a95", "bb5499ade443b9941cb2fa5d00f3b108") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL with no default, so each insert must supply all seventeen
        // values; id is the only primary key column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` TEXT NOT NULL, `sha256` TEXT NOT NULL, `title` TEXT NOT NULL, `subject` TEXT NOT NULL, `authors` TEXT NOT NULL, `year` TEXT NOT NULL, `part` TEXT NOT NULL, `grades` TEXT NOT NULL, `pages` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `coverName` TEXT NOT NULL, `lastPage` INTEGER NOT NULL, `lastOpened` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `pageRules` TEXT NOT NULL, `warning` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The unique index makes a second row with an already stored sha256 violate the
        // constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_books_sha256` ON `books` (`sha256`)")
        // The composite key allows one bookmark per page per book, and deleting a book removes its
        // bookmarks through ON DELETE CASCADE, but only while foreign keys are enabled in onOpen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`bookId` TEXT NOT NULL, `page` INTEGER NOT NULL, `label` TEXT NOT NULL, PRIMARY KEY(`bookId`, `page`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single hash row however often this runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '45a78532c7d7d1d8c631eecbeb185a95')")
      }

      // Drops only the two entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmarks`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before any migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file; books is checked first, and the first mismatch returns a failed result
      // whose message shows the expected and found descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key: 0 means not part of it;
        // id is 1 here, and in bookmarks bookId is 1 and page 2, matching PRIMARY KEY(bookId,
        // page).
        _columnsBooks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("authors", TableInfo.Column("authors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("year", TableInfo.Column("year", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("part", TableInfo.Column("part", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("grades", TableInfo.Column("grades", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("pages", TableInfo.Column("pages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverName", TableInfo.Column("coverName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastPage", TableInfo.Column("lastPage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastOpened", TableInfo.Column("lastOpened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("pageRules", TableInfo.Column("pageRules", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("warning", TableInfo.Column("warning", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique, on sha256, ascending: this must match what CREATE UNIQUE INDEX produced, or
        // validation fails.
        _indicesBooks.add(TableInfo.Index("index_books_sha256", true, listOf("sha256"),
            listOf("ASC")))
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks,
            _indicesBooks)
        val _existingBooks: TableInfo = TableInfo.read(connection, "books")
        if (!_infoBooks.equals(_existingBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |books(app.evrorio.data.Book).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        val _columnsBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmarks.put("bookId", TableInfo.Column("bookId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("page", TableInfo.Column("page", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Referenced table, on-delete CASCADE, on-update NO ACTION, local column bookId and
        // referenced column id must all match the FOREIGN KEY clause in createAllTables.
        _foreignKeysBookmarks.add(TableInfo.ForeignKey("books", "CASCADE", "NO ACTION",
            listOf("bookId"), listOf("id")))
        val _indicesBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks,
            _foreignKeysBookmarks, _indicesBookmarks)
        val _existingBookmarks: TableInfo = TableInfo.read(connection, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |bookmarks(app.evrorio.data.Bookmark).
              | Expected:
              |""".trimMargin() + _infoBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingBookmarks)
        }
        // Both tables matched, so the result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The shadow-table and view maps are empty because the schema has no FTS tables or views;
    // writes to books or bookmarks notify observers of either table.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "bookmarks")
  }

  public override fun clearAllTables() {
    // The true flag tells performClear that the schema has foreign keys, since bookmarks
    // references books.
    super.performClear(true, "books", "bookmarks")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Only LibraryDao is registered, with the converter list that LibraryDao_Impl reports.
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * This method and createAutoMigrations both return empty collections, so no auto-migration specs
   * or automatic migrations are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single DAO instance held by the lazy field.
   */
  public override fun library(): LibraryDao = _libraryDao.value
}
