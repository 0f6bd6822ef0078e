package jp.lorlevik.fluctsdk.shared.vast.models

/** A tracking URI to call once playback reaches [offset] (milliseconds). */
class VastHasOffsetTracking(@JvmField val offset: Number, @JvmField val uri: String)
