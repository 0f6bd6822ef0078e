// Stand-in for the Five ad SDK (com.five_corp.ad): the ad handed to listener callbacks.
package com.five_corp.ad

interface FiveAdInterface {
    fun getState(): FiveAdState
}
