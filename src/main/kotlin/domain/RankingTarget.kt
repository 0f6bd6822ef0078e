package domain

/** A ranking's page: the category it ranks; another name for sd.SearchCategory. */
typealias RankingTarget = sd.SearchCategory
