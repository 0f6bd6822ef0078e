// Stand-in for the lorlevik ad SDK (jp.lorlevik.fluctsdk): why an ad did not load or play.
package jp.lorlevik.fluctsdk

enum class LorlevikErrorCode { NO_ADS, NOT_CONNECTED_TO_INTERNET, WRONG_CONFIGURATION }
