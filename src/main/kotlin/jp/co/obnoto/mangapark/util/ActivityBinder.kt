package jp.co.obnoto.mangapark.util

/** Another name for ActivityBindings.ActivityBinder, used by the splash, volume list and new search result screens. */
typealias ActivityBinder = ActivityBindings.ActivityBinder
