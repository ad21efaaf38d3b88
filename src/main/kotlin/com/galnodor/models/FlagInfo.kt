package com.galnodor.models

/** A tariff flag: its type and the hour it starts. */
data class FlagInfo(val type: Int, val schedule: Int)
