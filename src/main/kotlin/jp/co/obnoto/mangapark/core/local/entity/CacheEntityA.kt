package jp.co.obnoto.mangapark.core.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached text value under a key (ParkDataBase), with the time it was saved (epoch millis). */
@Entity(tableName = "cache_a")
data class CacheEntityA(
    @PrimaryKey val key: String,
    val value: String,
    val savedAt: Long
)
