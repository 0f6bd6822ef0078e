// Stand-in for the Five ad SDK (com.five_corp.ad): the states of one ad.
package com.five_corp.ad

enum class FiveAdState { NOT_LOADED, LOADING, LOADED, SHOWING, CLOSED, ERROR }
