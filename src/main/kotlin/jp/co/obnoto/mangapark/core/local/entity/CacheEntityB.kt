package jp.co.obnoto.mangapark.core.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached number under a key (ParkDataBase), e.g. a position to restore, with its save time. */
@Entity(tableName = "cache_b")
data class CacheEntityB(
    @PrimaryKey val key: String,
    val value: Long,
    val savedAt: Long
)
