package domain

/** A ranking's page: the category it ranks; another name for jp.co.obnoto.mangapark.data.model.SearchCategory. */
typealias RankingTarget = jp.co.obnoto.mangapark.data.model.SearchCategory
