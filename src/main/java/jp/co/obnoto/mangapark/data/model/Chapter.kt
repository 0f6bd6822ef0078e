/*
 * Chapter models one chapter as the app sees it: fields from the server or a title index, display
 * getters, and the access state that decides how the chapter can be opened. accessState reads
 * chapterConsumeType, the lock flag and the time fields in a fixed order. The two purchase-state
 * methods compare a Coin wallet with the chapter's prices. The companion converts proto enums,
 * builds instances and restores them from a Parcel, so writeToParcel and createFromParcel must
 * keep the same field order.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import android.os.Parcelable
import api.proto.model.ProtoChapter
import jp.co.obnoto.mangapark.util.TimeFormatter
import jp.co.obnoto.mangapark.util.TimeFormatter.TimeFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * isBoughtWithCoin and timeSale have no defaults, so every caller, including fromTitleIndex and
 * createFromParcel, must pass them.
 */
open class Chapter(
    val id: Int = 0,
    val name: String = "",
    val subName: String = "",
    val imgUrl: String = "",
    val pointCost: Int = 0,
    val consumeType: AccessLevel = AccessLevel.NONE,
    val freePrice: Int = 0,
    val purchaseType: PurchaseType = PurchaseType.NONE,
    val coinPrice: Int = 0,
    val isPublished: Boolean = false,
    val isFree: Boolean = false,
    val isLocked: Boolean = false,
    val releaseTime: Long = 0L,
    val publishTime: Long = 0L,
    val description: String = "",
    val titleGenre: TitleGenre = TitleGenre.NONE,
    private val premiumTime: Long = 0L,
    val isExpired: Boolean = false,
    val expireTime: Long = 0L,
    val chapterConsumeType: ChapterConsumeType = ChapterConsumeType.NOT_AVAILABLE,
    val rentalPrice: Int = 0,
    val isBoughtWithCoin: Boolean,
    val timeSale: TimeSale
) : Parcelable {

  /**
   * The parts are joined with two spaces, so name "Ep 1" and subName "Start" give "Ep 1  Start",
   * and an empty subName leaves two trailing spaces.
   */
  val fullName
    get() = name + "  " + subName

  /**
   * True when any of the three private time checks passes.
   */
  val isRentable
    get() = hasPointAccess() || hasPreviewAccess() || hasPremiumAccess()

  val isUnavailable
    get() = isLocked || consumeType == AccessLevel.NOT_AVAILABLE

  /**
   * Only the locale is set, so the date uses the device's default time zone, and each read builds
   * a new formatter.
   */
  val formattedDate: String
    get() = SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN).format(Date(releaseTime * 1000)) // releaseTime is in seconds.

  val dateLabel: String
    get() = TimeFormatter.format(releaseTime, TimeFormat.DATE)

  /**
   * This and isPaidUnpurchased both need an unlocked chapter and split on isBoughtWithCoin, so at
   * most one of them is true, and both are false when locked.
   */
  val isFreeToRead: Boolean
    get() = !isLocked && !isBoughtWithCoin

  val isPaidUnpurchased: Boolean
    get() = !isLocked && isBoughtWithCoin

  /**
   * The first match wins, so order matters: a FREE consume type beats the lock, and a locked
   * chapter with RENTAL_POINT gives PURCHASED before any time or rental check runs.
   */
  val accessState: AccessState
    get() = when {
      chapterConsumeType == ChapterConsumeType.FREE -> AccessState.FREE
      isLocked -> AccessState.PURCHASED
      // The expiry check comes before the preview and premium checks, so once expireTime counts as
      // past the result is YOMIKAESHI even if those checks would pass.
      TimeFormatter.isPast(expireTime) -> AccessState.YOMIKAESHI
      hasPreviewAccess() -> AccessState.SAKIYOMI
      hasPremiumAccess() -> AccessState.PREMIUM
      chapterConsumeType == ChapterConsumeType.RENTAL_POINT -> AccessState.RENTAL
      chapterConsumeType == ChapterConsumeType.RENTAL_EVENT_POINT -> AccessState.RENTAL_EVENT_COIN
      chapterConsumeType == ChapterConsumeType.RENTAL_PAID_ONLY -> AccessState.RENTAL_PAID_COIN
      // All three purchase variants give the same RENTAL_PURCHASE state.
      chapterConsumeType == ChapterConsumeType.RENTAL_POINT_PURCHASE
              || chapterConsumeType == ChapterConsumeType.RENTAL_EVENT_POINT_PURCHASE
              || chapterConsumeType == ChapterConsumeType.RENTAL_PAID_ONLY_PURCHASE -> AccessState.RENTAL_PURCHASE
      chapterConsumeType == ChapterConsumeType.PURCHASE -> AccessState.PURCHASE_ONLY
      else -> AccessState.NOT_AVAILABLE
    }

  val genre: TitleGenre
    get() = titleGenre

  /** The title detail's names: the access state, place in the title, volume, read mark. */
  val accessType: AccessState
    get() = accessState
  /**
   * These mutable fields are outside the constructor and are not written to the Parcel, so after
   * createFromParcel they hold their defaults again, as does updateInfo.
   */
  var index: Int = 0
  var volumeId: Int = 0
  var isRead: Boolean = false
  var isNew: Boolean = false

  /** The volume and issue end page's names; [updateInfo] is the server's note on the next update. */
  val imageUrl: String get() = imgUrl
  val title: String get() = name
  val subtitle: String get() = subName
  /**
   * True only for the FREE and PURCHASED states, which come from a FREE consume type or the lock
   * flag.
   */
  val isAvailable: Boolean get() = accessState == AccessState.FREE || accessState == AccessState.PURCHASED
  /**
   * A new set is built on each read. It lists the four rental states that accessState can give.
   */
  val isRentalOpen: Boolean
    get() = accessState in setOf(AccessState.RENTAL, AccessState.RENTAL_EVENT_COIN, AccessState.RENTAL_PAID_COIN, AccessState.RENTAL_PURCHASE)
  var updateInfo: String? = null
  val purchaseInfo: PurchaseInfo get() = PurchaseInfo.of(purchaseType)
  /**
   * This is the chapter id under another name.
   */
  val volumeIssue: Int get() = id

  /** The early-read kind a confirm dialog offers. */
  val readType: ReadType
    get() = when (accessState) {
      AccessState.SAKIYOMI -> ReadType.SAKIYOMI
      AccessState.PREMIUM -> ReadType.PREMIUM
      else -> ReadType.NORMAL
    }

  /**
   * The price is used as given, so a coinPrice of 0 still gives a label.
   */
  val coinLabel: String
    get() = coinPrice.toString() + "コイン"

  /**
   * isBlank also treats text that is only whitespace as no description.
   */
  val hasDescription: Boolean
    get() = !description.isBlank()

  override fun describeContents() = 0

  /**
   * Enums are written by name and booleans as 1 or 0, and timeSale goes last through its own
   * writer. createFromParcel reads in exactly this order.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(name)
    parcel.writeString(subName)
    parcel.writeString(imgUrl)
    parcel.writeInt(pointCost)
    parcel.writeString(consumeType.name)
    parcel.writeInt(freePrice)
    parcel.writeString(purchaseType.name)
    parcel.writeInt(coinPrice)
    parcel.writeInt(if (isPublished) 1 else 0)
    parcel.writeInt(if (isFree) 1 else 0)
    parcel.writeInt(if (isLocked) 1 else 0)
    parcel.writeLong(releaseTime)
    parcel.writeLong(publishTime)
    parcel.writeString(description)
    parcel.writeString(titleGenre.name)
    parcel.writeLong(premiumTime)
    parcel.writeInt(if (isExpired) 1 else 0)
    parcel.writeLong(expireTime)
    parcel.writeString(chapterConsumeType.name)
    parcel.writeInt(rentalPrice)
    parcel.writeInt(if (isBoughtWithCoin) 1 else 0)
    timeSale.writeToParcel(parcel, 0)
  }

  /**
   * Only purchaseType and coinPrice count here, and the free balance is ignored. For example, with
   * coinPrice 50, bonus 30 and paid 30, bonus alone falls short, but 30 + 30 >= 50, so the result
   * is BONUS_COIN.
   */
  fun getBonusPurchaseState(coin: Coin): CoinPurchaseState {
    val remBonus = coin.bonus
    val remCoin = coin.paid
    return when (purchaseType) {
      PurchaseType.EVENT_POINT_P -> when {
        remBonus >= coinPrice -> CoinPurchaseState.BONUS
        // With no bonus left, a mixed payment is not offered, so only the paid balance is checked.
        remBonus <= 0 -> when {
        // このときはコインのみで決済
          remCoin >= coinPrice -> CoinPurchaseState.COIN
          else -> CoinPurchaseState.LACK
        }
        remBonus + remCoin >= coinPrice -> CoinPurchaseState.BONUS_COIN
        else -> CoinPurchaseState.LACK
      }
      // Bonus never counts for this type. Only the paid balance is compared.
      PurchaseType.PAID_ONLY_P -> when {
        // The paid balance is checked against originalPaidCoin first, then against coinPrice. For
        // example, with originalPaidCoin 100, coinPrice 60 and paid 80, the first check fails and
        // the second gives COIN.
        isBoughtWithCoin -> when {
        // このときはコインのみで決済
          remCoin >= timeSale.originalPaidCoin -> CoinPurchaseState.COIN
          else -> when {
            remCoin >= coinPrice -> CoinPurchaseState.COIN
            else -> CoinPurchaseState.LACK
          }
        }
        else -> when {
        // このときはコインのみで決済
          remCoin >= coinPrice -> CoinPurchaseState.COIN
          else -> CoinPurchaseState.LACK
        }
      }
      PurchaseType.NOT_AVAILABLE_P -> CoinPurchaseState.NONE
      else -> CoinPurchaseState.NONE
    }
  }

  /**
   * This is like getBonusPurchaseState but keyed on consumeType and freePrice. FREE,
   * NOT_AVAILABLE, AD and NONE all give NONE.
   */
  fun getFreePurchaseState(coin: Coin): CoinPurchaseState {
    val remFree = coin.free
    val remBonus = coin.bonus
    val remCoin = coin.paid
    return when (consumeType) {
      AccessLevel.FREE -> CoinPurchaseState.NONE
      // The free balance must cover the whole price alone and is never mixed with others. For
      // example, with freePrice 10, free 5, bonus 0 and paid 10, the result is COIN.
      AccessLevel.POINT -> when {
        remFree >= freePrice -> CoinPurchaseState.FREE
        remBonus >= freePrice -> CoinPurchaseState.BONUS
        else -> when {
          remBonus <= 0 -> when {
            remCoin >= freePrice -> CoinPurchaseState.COIN
            else -> CoinPurchaseState.LACK
          }
          else -> when {
            remBonus + remCoin >= freePrice -> CoinPurchaseState.BONUS_COIN
            else -> CoinPurchaseState.LACK
          }
        }
      }
      // This is the same bonus-then-paid cascade as POINT, but without the free step.
      AccessLevel.EVENT_COIN -> when {
        remBonus >= freePrice -> CoinPurchaseState.BONUS
        remBonus <= 0 -> when {
          remCoin >= freePrice -> CoinPurchaseState.COIN
          else -> CoinPurchaseState.LACK
        }
        remBonus + remCoin >= freePrice -> CoinPurchaseState.BONUS_COIN
        else -> CoinPurchaseState.LACK
      }
      // Only the paid balance can pay for this level.
      AccessLevel.PAID_ONLY -> when {
        remCoin >= freePrice -> CoinPurchaseState.COIN
        else -> CoinPurchaseState.LACK
      }
      AccessLevel.NOT_AVAILABLE -> CoinPurchaseState.NONE
      else -> CoinPurchaseState.NONE
    }
  }

  /**
   * TimeFormatter decides what counts as set and past. Here premiumTime must be set and
   * publishTime past.
   */
  private fun hasPremiumAccess() = TimeFormatter.isSet(premiumTime) && TimeFormatter.isPast(publishTime)

  private fun hasPointAccess() = TimeFormatter.isSet(releaseTime)

  /**
   * Preview access needs publishTime set and releaseTime past.
   */
  private fun hasPreviewAccess() = TimeFormatter.isSet(publishTime) && TimeFormatter.isPast(releaseTime)

  /**
   * The companion is both the Parcelable creator that Android looks up and the home of the factory
   * and mapping helpers.
   */
  companion object CREATOR : Parcelable.Creator<Chapter> {
    fun fromProtoChapter(chapter: ProtoChapter): Chapter {
      return chapter.toChapter()
    }

    // Only id, name, thumbnail, description and genre come from the title. Every other field gets
    // its zero, false or NONE value, and timeSale comes from TimeSaleDefaults.
    fun fromTitleIndex(title: TitleIndex): Chapter {
      return Chapter(
          title.id,
          title.name,
          "",
          title.thumbnailUrl,
          0,
          AccessLevel.NONE,
          0,
          PurchaseType.NONE,
          0,
          false,
          false,
          false,
          0L,
          0L,
          title.description,
          title.genre,
          0L,
          false,
          0L,
          ChapterConsumeType.NOT_AVAILABLE,
          0,
          false,
              TimeSaleDefaults.create())
    }

    // The mapping is one to one, with EVENT_POINT renamed to EVENT_COIN and UNRECOGNIZED mapped to
    // NONE. The when has no else, so it must cover every proto constant.
    fun toConsumeType(consumeType: ProtoChapter.ConsumeType): AccessLevel {
      return when (consumeType) {
        ProtoChapter.ConsumeType.FREE -> AccessLevel.FREE
        ProtoChapter.ConsumeType.POINT -> AccessLevel.POINT
        ProtoChapter.ConsumeType.EVENT_POINT -> AccessLevel.EVENT_COIN
        ProtoChapter.ConsumeType.PAID_ONLY -> AccessLevel.PAID_ONLY
        ProtoChapter.ConsumeType.NOT_AVAILABLE -> AccessLevel.NOT_AVAILABLE
        ProtoChapter.ConsumeType.AD -> AccessLevel.AD
        ProtoChapter.ConsumeType.UNRECOGNIZED -> AccessLevel.NONE
      }
    }

    // An EVENT_POINT_P purchase type turns each rental kind into its _PURCHASE variant,
    // NOT_AVAILABLE_P or UNRECOGNIZED keeps the plain rental, and PAID_ONLY_P gives NOT_AVAILABLE.
    // FREE ignores the purchase type, and AD reaches the outer else. For example, POINT with
    // EVENT_POINT_P gives RENTAL_POINT_PURCHASE, which accessState turns into RENTAL_PURCHASE.
    fun toChapterConsumeType(
        consumeType: ProtoChapter.ConsumeType,
        purchaseType: ProtoChapter.PurchaseType
    ): ChapterConsumeType {
      return when (consumeType) {
        ProtoChapter.ConsumeType.FREE -> ChapterConsumeType.FREE
        ProtoChapter.ConsumeType.POINT -> when (purchaseType) {
          ProtoChapter.PurchaseType.EVENT_POINT_P -> ChapterConsumeType.RENTAL_POINT_PURCHASE
          ProtoChapter.PurchaseType.PAID_ONLY_P -> ChapterConsumeType.NOT_AVAILABLE
          ProtoChapter.PurchaseType.NOT_AVAILABLE_P -> ChapterConsumeType.RENTAL_POINT
          ProtoChapter.PurchaseType.UNRECOGNIZED -> ChapterConsumeType.RENTAL_POINT
          else -> ChapterConsumeType.NOT_AVAILABLE
        }
        ProtoChapter.ConsumeType.EVENT_POINT -> when (purchaseType) {
          ProtoChapter.PurchaseType.EVENT_POINT_P -> ChapterConsumeType.RENTAL_EVENT_POINT_PURCHASE
          ProtoChapter.PurchaseType.PAID_ONLY_P -> ChapterConsumeType.NOT_AVAILABLE
          ProtoChapter.PurchaseType.NOT_AVAILABLE_P -> ChapterConsumeType.RENTAL_EVENT_POINT
          ProtoChapter.PurchaseType.UNRECOGNIZED -> ChapterConsumeType.RENTAL_EVENT_POINT
          else -> ChapterConsumeType.NOT_AVAILABLE
        }
        ProtoChapter.ConsumeType.PAID_ONLY -> when (purchaseType) {
          ProtoChapter.PurchaseType.EVENT_POINT_P -> ChapterConsumeType.RENTAL_PAID_ONLY_PURCHASE
          ProtoChapter.PurchaseType.PAID_ONLY_P -> ChapterConsumeType.NOT_AVAILABLE
          ProtoChapter.PurchaseType.NOT_AVAILABLE_P -> ChapterConsumeType.RENTAL_PAID_ONLY
          ProtoChapter.PurchaseType.UNRECOGNIZED -> ChapterConsumeType.RENTAL_PAID_ONLY
          else -> ChapterConsumeType.NOT_AVAILABLE
        }
        // With no rental, either real purchase type allows outright PURCHASE.
        ProtoChapter.ConsumeType.NOT_AVAILABLE -> when (purchaseType) {
          ProtoChapter.PurchaseType.EVENT_POINT_P -> ChapterConsumeType.PURCHASE
          ProtoChapter.PurchaseType.PAID_ONLY_P -> ChapterConsumeType.PURCHASE
          ProtoChapter.PurchaseType.NOT_AVAILABLE_P -> ChapterConsumeType.NOT_AVAILABLE
          ProtoChapter.PurchaseType.UNRECOGNIZED -> ChapterConsumeType.NOT_AVAILABLE
          else -> ChapterConsumeType.NOT_AVAILABLE
        }
        ProtoChapter.ConsumeType.UNRECOGNIZED -> ChapterConsumeType.NOT_AVAILABLE
        else -> ChapterConsumeType.NOT_AVAILABLE

      }
    }

    // Fields are read in writeToParcel's order. Each !! throws if a string is null, and valueOf
    // throws if a stored enum name no longer exists.
    override fun createFromParcel(parcel: Parcel): Chapter {
      return Chapter(
          parcel.readInt(),
          parcel.readString()!!,
          parcel.readString()!!,
          parcel.readString()!!,
          parcel.readInt(),
          AccessLevel.valueOf(parcel.readString()!!),
          parcel.readInt(),
          PurchaseType.valueOf(parcel.readString()!!),
          parcel.readInt(),
          parcel.readInt() != 0,
          parcel.readInt() != 0,
          parcel.readInt() != 0,
          parcel.readLong(),
          parcel.readLong(),
          parcel.readString()!!,
          TitleGenre.valueOf(parcel.readString()!!),
          parcel.readLong(),
          parcel.readInt() != 0,
          parcel.readLong(),
          ChapterConsumeType.valueOf(parcel.readString()!!),
          parcel.readInt(),
          parcel.readInt() != 0,
          TimeSale.CREATOR.createFromParcel(parcel))
    }

    // Android calls this to size typed arrays. The slots start as null.
    override fun newArray(size: Int): Array<Chapter?> {
      return arrayOfNulls(size)
    }
  }

  /**
   * toChapterConsumeType builds this from the two proto enums, and accessState branches on it
   * first.
   */
  enum class ChapterConsumeType {
    FREE,
    RENTAL_POINT,
    RENTAL_EVENT_POINT,
    RENTAL_PAID_ONLY,
    RENTAL_POINT_PURCHASE,
    RENTAL_EVENT_POINT_PURCHASE,
    RENTAL_PAID_ONLY_PURCHASE,
    PURCHASE,
    NOT_AVAILABLE
  }

  /**
   * Only accessState and its aliases produce these values.
   */
  enum class AccessState {
    FREE,
    RENTAL,
    RENTAL_EVENT_COIN,
    RENTAL_PAID_COIN,
    RENTAL_PURCHASE,
    PURCHASE_ONLY,
    SAKIYOMI,
    PREMIUM,
    YOMIKAESHI,
    MORE_SAKIYOMI,
    PURCHASED,
    NOT_AVAILABLE
  }

  /**
   * toConsumeType produces this, and getFreePurchaseState and isUnavailable branch on it.
   */
  enum class AccessLevel {
    FREE,
    POINT,
    EVENT_COIN,
    PAID_ONLY,
    NOT_AVAILABLE,
    AD,
    NONE
  }

  /**
   * NONE means no payment applies, and LACK means the balances that may be used do not cover the
   * price.
   */
  enum class CoinPurchaseState {
    FREE,
    BONUS,
    BONUS_COIN, // ボーナス+コイン両方での決済
    COIN,
    LACK,
    NONE
  }

  /**
   * getBonusPurchaseState branches on this.
   */
  enum class PurchaseType {
    NOT_AVAILABLE_P,
    EVENT_POINT_P,
    PAID_ONLY_P,
    NONE
  }
}
