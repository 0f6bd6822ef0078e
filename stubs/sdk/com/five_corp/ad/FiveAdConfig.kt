// Stand-in for the Five ad SDK (com.five_corp.ad): the start-up settings.
package com.five_corp.ad

import java.util.EnumSet

class FiveAdConfig(@JvmField val appId: String?) {
    @JvmField
    var formats: EnumSet<FiveAdFormat> = EnumSet.noneOf(FiveAdFormat::class.java)

    @JvmField
    var isTest: Boolean = false
}
