package filter

/** Which titles a list shows (clusters §33: the home of the read-log and bookshelf filters). */
enum class FilterType { ALL, UNREAD, UPDATE }
