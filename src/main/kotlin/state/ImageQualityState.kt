package state

import jp.co.obnoto.mangapark.data.model.ImageQuality

/** The image quality a settings row shows; null before the profile has loaded. */
data class ImageQualityState(val imageQuality: ImageQuality? = null)
