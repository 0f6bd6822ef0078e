/*
 * Binds two manga top sections, a ranking and a grid, in isolation. Each section goes into a real
 * Epoxy list inside a throwaway activity. The models are anonymous subclasses that supply the
 * layout and holder, and each test records what their listeners report. It then drives clicks and
 * scrolls on the bound view. A measure and layout pass is forced after setModels, because
 * otherwise nothing gets bound under Robolectric.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewParent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyRecyclerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.shared.api.model.ranking.type.RankingGender
import app.shared.entity.Gender
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.GridListModel
import jp.co.obnoto.mangapark.data.model.RankingData
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MangaTopSectionsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a manga title whose name is t followed by its id; the other fields are blank, zero or
     * false, since only the id and genre are checked.
     */
    private fun title(id: Int) = TitleIndex(id, TitleGenre.MANGA, "t$id", "", "", 0,
        TitleBadge(TitleBadge.BadgeType.NONE, 0L, ""), "https://img/$id", "", false, false, false, false)

    /** Shows [model] in an on-screen list as the app does and gives its view. */
    private fun show(model: EpoxyModel<*>): View {
        // A fresh activity and list for every call, so models shown by separate tests never share
        // a view.
        val list = EpoxyRecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(list)
        // Epoxy models need an id before they are set; the single model becomes child 0 after
        // layout.
        list.setModels(listOf(model.id("section")))
        list.layOut()
        return list.getChildAt(0)
    }

    private fun RecyclerView.layOut() {
        // Exactly 480 wide and at most 2000 high, so the section measures to its content height.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 480, measuredHeight)
    }

    @Test
    fun theGenderButtonReportsTheAudienceOfTheSnappedPage() {
        // Two ranking pages, the first for a general audience and the second for a female one,
        // with one title each.
        val data = RankingData("ランキング", listOf(
            RankingData.RankingItem("総合", RankingGender.GENERAL, listOf(title(1))),
            RankingData.RankingItem("女性", RankingGender.FEMALE, listOf(title(2)))
        ))
        // The anonymous subclass supplies the layout and the holder, so the model can bind here
        // without anything else.
        val model = object : RankingViewModel(data) {
            override fun getDefaultLayout() = R.layout.ranking
            override fun createNewHolder(parent: ViewParent) = RankingHolder()
        }
        val picked = mutableListOf<Gender>()
        // Collects every gender the button reports, in order.
        model.genderListener = { picked += it }
        val view = show(model)
        val pages = view.findViewById<RecyclerView>(R.id.recycler_view)
        val genderButton = view.findViewById<View>(R.id.gender_button)

        genderButton.performClick()
        // Scrolls the inner pages to the second page; two seconds of looper time let the scroll
        // and the snap settle before the next tap.
        pages.smoothScrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        genderButton.performClick()

        // The first tap reports page 0's audience and the second reports page 1's, mapped from
        // RankingGender to Gender.
        assertEquals(listOf(Gender.GENERAL, Gender.FEMALE), picked)
    }

    @Test
    fun aGridShowsOneRowAndForwardsItsClicks() {
        val event = Event.create(EventType.TITLE, TitleGenre.MANGA, 9)
        // Five titles, with a link whose event the header link should pass on unchanged.
        val grid = GridListModel(GridListModel.Grid("新着", (1..5).map { title(it) }, GridListModel.Link("もっと", event)))
        val model = object : GridListViewModel(grid) {
            override fun getDefaultLayout() = R.layout.grid_list
            override fun createNewHolder(parent: ViewParent) = GridListHolder()
        }
        val events = mutableListOf<Event>()
        val titles = mutableListOf<Pair<TitleGenre, Int>>()
        model.eventClickListener = { events += it }
        // Records the genre and id that each image click reports.
        model.imageClickListener = { genre, id -> titles += genre to id }
        val view = show(model)
        val cells = view.findViewById<RecyclerView>(R.id.recycler_view)

        view.findViewById<View>(R.id.grid_link).performClick()
        // Cell 1 is the second title, title(2), so the expected report is MANGA with id 2.
        cells.getChildAt(1).performClick()

        // Of the five titles, a single row binds three cells.
        assertEquals(3, cells.adapter!!.itemCount)
        assertEquals("新着", view.findViewById<TextView>(R.id.grid_name).text.toString())
        assertEquals(listOf(event), events)
        assertEquals(listOf(TitleGenre.MANGA to 2), titles)
    }
}
