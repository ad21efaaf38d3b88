/*
 * Holds two FlagInfo values, next and current, compared field by field as a data class.
 */
package com.galnodor.models

data class FlagPair(val next: FlagInfo, val current: FlagInfo)
