/*
 * Room database that exposes the library DAO through library().
 */
package app.evrorio.data

import androidx.room.RoomDatabase

abstract class LibraryDatabase : RoomDatabase() { abstract fun library(): LibraryDao }
