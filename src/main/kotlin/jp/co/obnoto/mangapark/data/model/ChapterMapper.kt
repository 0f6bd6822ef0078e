/*
 * Copies a chapter's proto fields one by one into Chapter, converting the kinds the app models
 * itself: consume type, purchase type, genre and time sale. updateInfo is set after construction
 * through also; an empty proto string becomes null, any other text is kept.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.model.ProtoChapter

/** The chapter an API message describes; access and purchase kinds go through Chapter's own mapping. */
fun ProtoChapter.toChapter(): Chapter = Chapter(
    id = id,
    name = name,
    subName = subName,
    imgUrl = imgUrl,
    pointCost = pointCost,
    consumeType = Chapter.toConsumeType(consumeType),
    freePrice = freePrice,
    purchaseType = when (purchaseType) {
        // Only these three proto values have a counterpart; any other, including values this build
        // does not know, becomes NONE.
        ProtoChapter.PurchaseType.EVENT_POINT_P -> Chapter.PurchaseType.EVENT_POINT_P
        ProtoChapter.PurchaseType.PAID_ONLY_P -> Chapter.PurchaseType.PAID_ONLY_P
        ProtoChapter.PurchaseType.NOT_AVAILABLE_P -> Chapter.PurchaseType.NOT_AVAILABLE_P
        else -> Chapter.PurchaseType.NONE
    },
    coinPrice = coinPrice,
    isPublished = isPublished,
    isFree = isFree,
    isLocked = isLocked,
    releaseTime = releaseTime,
    publishTime = publishTime,
    description = description,
    titleGenre = TitleGenre.create(genre),
    premiumTime = premiumTime,
    isExpired = isExpired,
    expireTime = expireTime,
    chapterConsumeType = Chapter.toChapterConsumeType(consumeType, purchaseType),
    rentalPrice = rentalPrice,
    isBoughtWithCoin = isBoughtWithCoin,
    timeSale = if (hasTimeSale()) {
        // Taken only when the proto has a time sale message set; its three fields copy across
        // unchanged.
        TimeSale(timeSale.discountPercentage, timeSale.originalPaidCoin, timeSale.timeLimit)
    } else {
        // On no sale the price before the sale is the price (Chapter.getBonusPurchaseState checks a coin-bought one against it).
        TimeSaleDefaults.create().copy(originalPaidCoin = coinPrice)
    }
).also { it.updateInfo = updateInfo.takeIf(String::isNotEmpty) }
