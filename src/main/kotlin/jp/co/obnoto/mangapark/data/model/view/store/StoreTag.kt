package jp.co.obnoto.mangapark.data.model.view.store

/** Which store list StoreListActivity shows; [title] is the list's heading. Enums are Serializable, so it travels as an extra. */
enum class StoreTag(val title: String) {
    RANKING("ランキング"),
    PARK_LIMITED("パーク限定"),
    MAGAZINE("雑誌"),
    COMPONENT_TITLES("掲載作品"),
    UPDATED("新刊"),
    SAME_AUTHOR_TITLES("同じ作者の作品")
}
