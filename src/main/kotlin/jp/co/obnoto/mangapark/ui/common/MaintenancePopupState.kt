package jp.co.obnoto.mangapark.ui.common

/** What the reader did with the maintenance popup. */
enum class MaintenancePopupState { Confirmed, Dismissed }
