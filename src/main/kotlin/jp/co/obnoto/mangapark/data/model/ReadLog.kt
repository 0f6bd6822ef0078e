package jp.co.obnoto.mangapark.data.model

import java.io.Serializable

/** The read log: the names of the titles last read, newest first (LegacyHistoryRepository). */
data class ReadLog(val titleNames: List<String>) : Serializable
