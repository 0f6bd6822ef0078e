package jp.co.obnoto.mangapark.model.request

/** A comic volume to open in the viewer. */
data class VolumeViewerRequest(val volumeId: Int, val isPurchased: Boolean, val isTrial: Boolean)
