// Stand-in for the Five ad SDK (com.five_corp.ad): the ad formats an app asks for (none is ever filled).
package com.five_corp.ad

enum class e_2 { VIDEO_REWARD, IN_FEED, W320_H180, CUSTOM_LAYOUT }
