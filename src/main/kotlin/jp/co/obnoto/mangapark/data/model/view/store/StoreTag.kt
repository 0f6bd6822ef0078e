/*
 * Pairs each store list with the heading StoreListActivity shows above it. The single constant in
 * the extra tells the receiving screen both which list to load and what title to show.
 */
package jp.co.obnoto.mangapark.data.model.view.store

/**
 * A store section and the list StoreListActivity shows for it; [title] is the list's heading. Enums
 * are Serializable, so it travels as an extra. One home for the store tab's storetag./storedata.StoreTag.
 */
enum class StoreTag(val title: String) {
    RANKING("ランキング"),
    PARK_LIMITED("パーク限定"),
    MAGAZINE("雑誌"),
    COMPONENT_TITLES("掲載作品"),
    UPDATED("新刊"),
    SAME_AUTHOR_TITLES("同じ作者の作品"),
    TIME_SALE("タイムセール"),
    FREE_VOLUME("無料で読めるコミック"),
    UN_PURCHASED_UPDATED("未購入の新刊"),
    RECOMMEND("おすすめ")
}
