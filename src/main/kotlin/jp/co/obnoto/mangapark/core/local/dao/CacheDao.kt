/*
 * Room implements these: each get returns the row with that key, or null when none exists; each
 * put inserts and, on a key already present, replaces the whole row, savedAt included.
 */
package jp.co.obnoto.mangapark.core.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import jp.co.obnoto.mangapark.core.local.entity.CacheEntityA
import jp.co.obnoto.mangapark.core.local.entity.CacheEntityB

/** Reads and replaces the cached values of ParkDataBase by key. */
@Dao
interface CacheDao {
    @Query("SELECT * FROM cache_a WHERE `key` = :key")
    fun getA(key: String): CacheEntityA?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putA(entity: CacheEntityA)

    @Query("SELECT * FROM cache_b WHERE `key` = :key")
    fun getB(key: String): CacheEntityB?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putB(entity: CacheEntityB)
}
