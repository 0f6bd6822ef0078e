package jp.co.obnoto.mangapark.data.model

import java.io.Serializable

/**
 * One colour of a title's colour set (data/model/Colors: background, subject, button), as the
 * "#RRGGBB" or "#AARRGGBB" text the API sends; Serializable because Colors parcels it that way.
 */
data class ColorCode(val hex: String) : Serializable
