// Stand-in for the Five ad SDK (com.five_corp.ad): the ad formats an app asks for.
package com.five_corp.ad

enum class FiveAdFormat { VIDEO_REWARD, IN_FEED, W320_H180, CUSTOM_LAYOUT }
