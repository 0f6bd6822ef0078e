// Stand-in for the Five ad SDK (com.five_corp.ad): the start-up settings (a: app id, b: ad formats,
// c_3: test mode). No ad is ever served, whatever they say.
package com.five_corp.ad

import java.util.EnumSet

class d(@JvmField val a: String?) {
    @JvmField
    var b: EnumSet<e_2> = EnumSet.noneOf(e_2::class.java)

    @JvmField
    var c_3: Boolean = false
}
