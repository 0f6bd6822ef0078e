package storetag

/** The store tab's sections (clusters §25: one home for storetag.StoreTag and storedata.StoreTag). */
enum class StoreTag {
    UPDATED,
    PARK_LIMITED,
    RANKING,
    MAGAZINE,
    TIME_SALE,
    FREE_VOLUME,
    UN_PURCHASED_UPDATED,
    RECOMMEND
}
