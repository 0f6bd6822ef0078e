package e.h.h

import java.io.Serializable

/** The read log: the names of the titles last read, newest first (LegacyHistoryRepository). */
data class h_2(val titleNames: List<String>) : Serializable
