package jp.obvanex.sdk.android.v2.advideoview

/** The video surface the player draws the ad's video into. */
interface IVideoViewWrapper
