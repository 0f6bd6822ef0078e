/*
 * Writes Parcelable models to a Parcel, reads them back through their creators and compares the
 * copy with the original. This catches any creator that reads fields in another order or number
 * than it wrote them. roundTrip also fails if any bytes are left unread. The search request test
 * instead uses writeParcelable, which stores the class name so the right subtype can be rebuilt
 * from a supertype reference.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import com.mangapark.viewer.Viewer.CloseResponse
import api.proto.model.ProtoTitleGenre
import jp.co.obnoto.mangapark.data.model.response.radio.PlayRadioResponse
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import jp.co.obnoto.mangapark.model.request.FirstRecommendedTitleRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import popup.ViewerPopup
import proto.model.title.TitleCategory

/** Parcels carry no field names: each model must read back exactly what it wrote, and nothing more. */
@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {

    /**
     * Writes with flags 0 and rewinds to position 0 before reading. It then asserts that nothing
     * is left unread, so a reader that stops early fails even when the fields it did read happen
     * to match. The parcel is recycled only after the check.
     */
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = creator.createFromParcel(parcel)
        assertEquals("bytes left unread", 0, parcel.dataAvail())
        parcel.recycle()
        return copy
    }

    /**
     * Every field holds a non-default value, and the flags mix true and false, so a swapped field
     * or boolean shows up in the equality check.
     */
    private val title = TitleIndex(3, TitleGenre.LAB, "name", "desc", "author", 10,
        TitleBadge(TitleBadge.BadgeType.EXPIRE, 99L, "あと1日"), "https://img", "pr", true, false, true, false)

    private fun chapter(id: Int) = Chapter(id = id, name = "ch$id", isBoughtWithCoin = false, timeSale = TimeSaleDefaults.create())

    @Test
    fun nestedModelsWrittenInlineReadBackInPlace() {
        assertEquals(title, roundTrip(title, TitleIndex.CREATOR))
        // A null middle slot between two present titles checks that a missing nested title is
        // marked and skipped in place.
        val triple = TripleTitleIndex(title, null, title.copy(id = 4))
        assertEquals(triple, roundTrip(triple, TripleTitleIndex.CREATOR))

        val event = Event.create(EventType.TITLE, TitleGenre.MANGA, 3)
        // MyVote nests an Event that must be read back inline, between its own fields.
        val vote = MyVote(1, 3, event)
        assertEquals(vote, roundTrip(vote, MyVote.CREATOR))
    }

    @Test
    fun aPlayResponseKeepsItsOptionalPartsApart() {
        // Nulls are spread between present values, so an optional part read in the wrong place
        // would shift every later field.
        val response = PlayRadioResponse(
            Coin(1, 2, 3), null, "https://media", Event.create(EventType.CHAPTER, TitleGenre.RADIO, 5),
            chapter(1), null, "毎週更新", TripleTitleIndex(null, title, null), true, 120,
            Sns("share", "https://share"), false, "radio", Colors(ColorCode("#FFFFFF"), ColorCode("#000000"), ColorCode("#E60012")),
            "next", "sub", null
        )

        val copy = roundTrip(response, PlayRadioResponse.CREATOR)

        // The chapter is left out of the equality by copying it over from the result, and is then
        // checked by id alone.
        assertEquals(response.copy(thisChapter = copy.thisChapter), copy)
        assertEquals(1, copy.thisChapter.id)
    }

    @Test
    fun requestsKeepTheirFlags() {
        val viewer = MangaViewerRequest.create(9, isFree = true, isPurchase = false, isRecovery = true,
            titleGenre = TitleGenre.COMIC, fromTutorial = true)
        assertEquals(viewer, roundTrip(viewer, MangaViewerRequest.CREATOR))

        // A null chapter and a chapter of 0 must come back different, so absence is written
        // separately from the value.
        val noChapter = FirstRecommendedTitleRequest(5, null)
        assertEquals(noChapter, roundTrip(noChapter, FirstRecommendedTitleRequest.CREATOR))
        val withChapter = FirstRecommendedTitleRequest(5, 0)
        assertEquals(withChapter, roundTrip(withChapter, FirstRecommendedTitleRequest.CREATOR))
    }

    @Test
    fun aSearchRequestNeedsItsClassNameToReadBack() {
        // Declared as the supertype, so readParcelable must rebuild the Category subtype from the
        // stored class name; the class loader given must be one that can load it.
        val request: SearchResultRequest = SearchResultRequest.Category("男性向け", TitleCategory.MALE)
        val parcel = Parcel.obtain()
        parcel.writeParcelable(request, 0)
        parcel.setDataPosition(0)

        val copy = parcel.readParcelable<SearchResultRequest>(SearchResultRequest::class.java.classLoader)

        assertEquals(request, copy)
        assertEquals("男性向け", copy!!.name)
    }

    @Test
    fun aViewerClosePopupIsBuiltFromTheResponseAndParcelled() {
        // The popup is built from its proto response, then must survive parcelling with equal
        // value and hash code. Its genre and popup type must map onto the app's enums.
        val popup = ViewerClosePopup.fromResponse(
            CloseResponse.Popup.newBuilder()
                .setPopupType(CloseResponse.Popup.PopupType.TITLE)
                .setSubject("次に読むなら").setGenre(ProtoTitleGenre.GENRE_MAGAZINE).setTitleId(8)
                .setProfilePoint(2).build()
        )

        assertEquals(popup, roundTrip(popup, ViewerClosePopup.CREATOR))
        assertEquals(popup.hashCode(), roundTrip(popup, ViewerClosePopup.CREATOR).hashCode())
        assertEquals(TitleGenre.MAGAZINE, popup.getGenre())
        assertEquals(ViewerPopup.PopupType.TITLE, popup.getPopupType())
    }
}
