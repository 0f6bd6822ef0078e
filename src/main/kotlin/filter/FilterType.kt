package filter

/** Which titles a list shows: the read-log and bookshelf filters. */
enum class FilterType { ALL, UNREAD, UPDATE }
