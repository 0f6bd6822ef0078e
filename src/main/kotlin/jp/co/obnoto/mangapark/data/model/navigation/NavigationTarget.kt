package jp.co.obnoto.mangapark.data.model.navigation

/** Which readers a title list is for (clusters: the home for the NavigationTarget names). */
enum class NavigationTarget {
    GENERAL
}
