/*
 * Holds process-wide, lazily built storage: the Room database and a repository over its library
 * DAO.
 */
package app.evrorio

import android.app.Application

import androidx.room.Room

import app.evrorio.data.LibraryDatabase
import app.evrorio.data.LibraryRepository

class SchoolbagApplication : Application() {
    /**
     * The database is built on first access, once per application instance.
     */
    val database: LibraryDatabase by lazy {
        Room.databaseBuilder(this, LibraryDatabase::class.java, "library.db").build()
    }
    /**
     * Reading the repository forces the database to be built to get its DAO.
     */
    val repository: LibraryRepository by lazy { LibraryRepository(this, database.library()) }
}
