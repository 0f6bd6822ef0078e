package jp.co.obnoto.mangapark.data.model

import protocol.api.response.GravureBanner

/** A gravure banner as an event: its link opens in the browser. */
object EventMapper {
    fun toModel(banner: GravureBanner) = Event(
        id = banner.id,
        eventType = EventType.BROWSER,
        imgUrl = banner.imageUrl,
        url = banner.url,
        rewardId = 0,
        specialId = 0,
        titleId = 0,
        tagId = 0,
        tagName = "",
        updateDay = UpdateDay.NONE,
        chapterId = 0,
        titleGenre = TitleGenre.GRABURE,
        startTime = 0L,
        endTime = 0L,
        remainingPr = ""
    )
}
