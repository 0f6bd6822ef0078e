package jp.co.obnoto.mangapark.core.common

/** Another name for SpecialEvent, the one-shot event, used by the splash, coin log and issue detail view models. */
typealias Event<T> = SpecialEvent<T>
