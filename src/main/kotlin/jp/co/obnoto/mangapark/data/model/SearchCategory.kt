/*
 * Pairs each category with a numeric id and its on-screen label. rankingTargets lists all five
 * constants by hand, so a new constant is no ranking tab until added there.
 */
package jp.co.obnoto.mangapark.data.model

/** A title category the rankings and search results are cut by. */
enum class SearchCategory(val id: Int, val label: String) {
    GENERAL(0, "総合"),
    MALE(1, "男性"),
    FEMALE(2, "女性"),
    ORIGINAL(3, "オリジナル"),
    ZENKAN(4, "全巻");

    companion object {
        /** The ranking pages, in tab order. */
        fun rankingTargets(): List<SearchCategory> = listOf(GENERAL, MALE, FEMALE, ORIGINAL, ZENKAN)
    }
}
