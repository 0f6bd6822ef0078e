package jp.co.obnoto.mangapark.core.common

/** The one-shot event home is nb.SpecialEvent (clusters §3); this name points at it. */
typealias Event<T> = nb.SpecialEvent<T>
