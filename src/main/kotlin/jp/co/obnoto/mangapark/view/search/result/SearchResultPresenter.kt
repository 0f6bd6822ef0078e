package jp.co.obnoto.mangapark.view.search.result

import jp.co.obnoto.mangapark.data.model.SearchResultRequest

/** What a category, genre or zenwa search result asks of its presenter. */
interface SearchResultPresenter {
    fun load(request: SearchResultRequest)
}
