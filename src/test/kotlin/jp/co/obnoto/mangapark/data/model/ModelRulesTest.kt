/*
 * Checks small model rules without an Android runner. These are: mapping an API title's genre and
 * badge onto TitleIndex, how TripleTitleIndex fills its three slots from a list, when a
 * MovieReward counts as available, and how far off its next reset is.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.model.ProtoTitleBadge
import api.proto.model.ProtoTitleGenre
import app.api.proto.ApiTitleIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {

    /**
     * Every API title here has the same genre and a badge expiring at 50; only the id and the
     * badge type vary.
     */
    private fun api(id: Int, badge: ProtoTitleBadge.Type = ProtoTitleBadge.Type.NONE) = ApiTitleIndex.newBuilder()
        .setId(id).setName("t$id").setGenre(ProtoTitleGenre.GENRE_GRAVURE)
        .setBadge(ProtoTitleBadge.newBuilder().setType(badge).setExpireAt(50L))
        .build()

    @Test
    fun aTitleFromTheApiMapsGenreAndBadge() {
        val title = TitleIndex.create(api(1, ProtoTitleBadge.Type.VOID))

        assertEquals(TitleGenre.GRABURE, title.genre)
        assertEquals(TitleBadge(TitleBadge.BadgeType.VOID, 50L, ""), title.badge)
        assertTrue(title.hasBadge())
        // A NONE badge type yields a title for which hasBadge is false.
        assertFalse(TitleIndex.create(api(2)).hasBadge())
    }

    @Test
    fun aTripleTakesAtMostTheFirstThreeTitles() {
        val two = TripleTitleIndex.create(listOf(api(1), api(2)))
        // With two titles the first two slots fill in order and the third stays null.
        assertEquals(listOf(1, 2, null), two.toList().map { it?.id })

        // Of five titles the third, id 3, lands in the right slot, and the fourth and fifth are
        // dropped.
        assertEquals(3, TripleTitleIndex.create((1..5).map { api(it) }).right!!.id)
        assertTrue(TripleTitleIndex.create(emptyList()).isEmpty())
    }

    @Test
    fun aMovieRewardNeedsCountAndKey() {
        // Availability needs a count above zero and a first key that is not blank; the second key
        // does not decide it, as the " " case with count 3 shows.
        assertTrue(MovieReward("key", "", 1).isAvailable())
        assertFalse(MovieReward("key", "key2", 0).isAvailable())
        assertFalse(MovieReward(" ", "key2", 3).isAvailable())
    }

    @Test
    fun theNextRewardResetIsWithinHalfADay() {
        val untilReset = MovieReward("key", "", 1).getTimeUntilReset()

        // Milliseconds: more than zero and at most twelve hours.
        assertTrue(untilReset in 1..12 * 60 * 60 * 1000L)
    }
}
