package jp.co.obnoto.mangapark.util

/** The home is ActivityBindings.ActivityBinder (clusters §13); this name points at it. */
typealias ActivityBinder = ActivityBindings.ActivityBinder
