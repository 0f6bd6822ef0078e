/*
 * Checks the search top against a stub server that is created with each test instance and closed
 * after it. Every test writes the server's address into the API client's preferences before
 * building the activity. The tests cover loading and tapping genres, searching a keyword with the
 * Enter key, a genre load that is cut off by a stop and runs again on return, and keeping and
 * clearing the search history.
 */
package jp.co.obnoto.mangapark.view.search.top

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.await
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The search top the shell's toolbar opens: genres from the stub server, and the searches it starts. */
@RunWith(RobolectricTestRunner::class)
class LegacySearchTopActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so every test gets its own started server.
     */
    private val server = ParkStubServer().start()

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun listsTheGenresAndStartsTheSearchesTapped() {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
        val activity = Robolectric.buildActivity(LegacySearchTopActivity::class.java, LegacySearchTopActivity.createIntent(context))
            .setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if ((list.adapter?.itemCount ?: 0) > 0) return@repeat
            Thread.sleep(25)
        }
        // Checked once the polling has ended, against whatever count the adapter then holds.
        assertEquals(4, list.adapter!!.itemCount)

        // Zero specs measure unbounded. The fixed layout then creates the child views that
        // getChildAt reads.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Taps the second row, which the test expects to be this genre's request, name and id.
        list.getChildAt(1).performClick()
        val genre = shadowOf(activity).nextStartedActivity
        assertEquals(LegacySearchResultActivity::class.java.name, genre.component!!.className)
        // Compared with equals against the Parcelable extra stored under "request".
        assertEquals(SearchResultRequest.Genre("恋愛", 102), genre.getParcelableExtra<SearchResultRequest>("request"))

        val field = activity.findViewById<EditText>(R.id.edit_text)
        field.setText("剣士")
        // A single ACTION_DOWN Enter is what starts the keyword search here.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val keyword = shadowOf(activity).nextStartedActivity
        assertEquals(NewSearchResultActivity::class.java.name, keyword.component!!.className)
        assertEquals("剣士", keyword.getStringExtra("keyword"))
    }

    @Test
    fun genresCutOffByAStopLoadOnReturning() {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
        // The request waits on a held scheduler, so the screen stops while genres are loading.
        RxJavaPlugins.setIoSchedulerHandler { TestScheduler() }
        val screen = Robolectric.buildActivity(LegacySearchTopActivity::class.java, LegacySearchTopActivity.createIntent(context))
            .setup().pause().stop()
        // Restores the default io scheduler, so the load issued on return actually runs.
        RxJavaPlugins.reset()
        screen.restart().start().resume()
        val list = screen.get().findViewById<RecyclerView>(R.id.list)
        // The lambda yields null until the list has items, which await waits for.
        await("the genres") { list.adapter?.itemCount?.takeIf { it > 0 } }
    }

    @Test
    fun aSearchedKeywordIsKeptInTheHistoryUntilCleared() {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
        val activity = Robolectric.buildActivity(LegacySearchTopActivity::class.java, LegacySearchTopActivity.createIntent(context))
            .setup().get()
        val history = activity.findViewById<RecyclerView>(R.id.history_list)
        // Idles, lays the list out again and returns the text of each row in order.
        fun rows(): List<String> {
            shadowOf(Looper.getMainLooper()).idle()
            history.measure(0, 0)
            history.layout(0, 0, 1080, 1920)
            return (0 until history.childCount).map { history.getChildAt(it).findViewById<TextView>(R.id.search_history_text).text.toString() }
        }
        val field = activity.findViewById<EditText>(R.id.edit_text)
        field.setText("剣士")
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The first row is the history title, followed by the searched keyword.
        assertEquals(listOf(context.getString(R.string.search_history_title), "剣士"), rows())

        // The clear button sits in the first row. Afterward the rows show the title and the empty
        // message.
        history.getChildAt(0).findViewById<Button>(R.id.search_history_button).performClick()
        assertEquals(listOf(context.getString(R.string.search_history_title), context.getString(R.string.search_history_empty)), rows())
    }
}
