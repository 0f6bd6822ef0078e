// Stand-in for the lorlevik ad SDK (jp.lorlevik.fluctsdk): per-format settings and request
// targeting an app hands to the SDK.
package jp.lorlevik.fluctsdk

class LorlevikRewardedVideoSettings

class LorlevikVideoInterstitialSettings

enum class MaxAdContentRating { G, PG, T, MA }

class LorlevikAdRequestTargeting {
    var isChildDirectedTreatmentRequired: Boolean = false
    var isUnderAgeOfConsent: Boolean = false
    var maxAdContentRating: MaxAdContentRating? = null
}
