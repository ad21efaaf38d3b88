/*
 * Room database holding the cached services and the favorite address pairs, with their DAOs and
 * one shared instance. Services are listed in rowid order, and favorites are only inserted and
 * listed.
 */
package com.galnodor.data.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galnodor.data.db.models.FavoriteAddress
import com.galnodor.data.db.models.ServiceEntity

@Dao
interface ServiceDao {
    @Query("DELETE FROM services")
    fun clear()

    /**
     * A service whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(services: List<ServiceEntity>)

    @Query("SELECT * FROM services ORDER BY rowid")
    fun all(): List<ServiceEntity>

    @Query("SELECT * FROM services WHERE type = :type ORDER BY rowid")
    fun byType(type: String): List<ServiceEntity>

    /**
     * Returns null when no service has that id.
     */
    @Query("SELECT * FROM services WHERE id = :id")
    fun byId(id: String): ServiceEntity?
}

@Dao
interface FavoriteAddressDao {
    @Insert
    fun insert(favorite: FavoriteAddress)

    @Query("SELECT * FROM favorite_addresses")
    fun all(): List<FavoriteAddress>
}

@Database(entities = [ServiceEntity::class, FavoriteAddress::class], version = 1, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {
    abstract fun serviceDao(): ServiceDao
    abstract fun favoriteAddressDao(): FavoriteAddressDao

    companion object {
        private var instance: AppRoomDatabase? = null
        private var owner: Context? = null

        /** One database per application object (Robolectric creates one per test). */
        @Synchronized
        fun getInstance(context: Context): AppRoomDatabase {
            val app = context.applicationContext
            // Compared by identity: a different application object builds a fresh database on the
            // same file, and otherwise the cached instance is returned.
            if (owner !== app) {
                // allowMainThreadQueries lets the DAO calls run on the UI thread, which Room
                // otherwise rejects.
                instance = Room.databaseBuilder(app, AppRoomDatabase::class.java, "app.db").allowMainThreadQueries().build()
                owner = app
            }
            return instance!!
        }
    }
}
