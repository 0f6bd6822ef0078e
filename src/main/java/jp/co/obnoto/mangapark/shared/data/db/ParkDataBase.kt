/*
 * Room database holding the two cache entity tables at schema version 1, without exporting the
 * schema, and reaching them through a single DAO accessor.
 */
package jp.co.obnoto.mangapark.shared.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import jp.co.obnoto.mangapark.core.local.dao.CacheDao
import jp.co.obnoto.mangapark.core.local.entity.CacheEntityA
import jp.co.obnoto.mangapark.core.local.entity.CacheEntityB

@Database(
    entities = [
        CacheEntityA::class,
        CacheEntityB::class
    ],
    version = 1,
    exportSchema = false
)
abstract class ParkDataBase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao
}
