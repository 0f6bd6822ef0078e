/*
 * Gives the radio top's two carousel models shorter names; each alias is the same generated class.
 */
package jp.co.obnoto.mangapark.ui.top.radio.view

/** The radio top's sections under the names its controller uses: the carousels of this package. */
typealias RadioSectionModel = RadioIndexCarouselView_
typealias SeiyuSearchModel = SearchBySeiyuCarouselView_
