// Stand-in for the Five ad SDK (com.five_corp.ad): the states of one ad (never LOADED here: no fill).
package com.five_corp.ad

enum class i_2 { NOT_LOADED, LOADING, LOADED, ERROR }
