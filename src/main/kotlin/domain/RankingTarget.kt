package domain

/** A ranking's page: the category it ranks (clusters §23: the SearchCategory home). */
typealias RankingTarget = sd.SearchCategory
