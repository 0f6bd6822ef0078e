// Stand-in for the Five ad SDK (com.five_corp.ad): the ad handed to listener callbacks (no ad is ever filled).
package com.five_corp.ad

interface f_2
