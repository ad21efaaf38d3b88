/*
 * Parse subclass registered at start-up. isAccelerated checks isDataAvailable first, so a ride
 * without the flag loaded answers false instead of failing on unfetched data.
 */
package com.galnodor.models;

import com.galnodor.utils.ParseKeys;
import com.parse.ParseClassName;
import com.parse.ParseObject;

/** The ride (backend class Corrida). */
@ParseClassName(ParseKeys.RACE_CLASS)
public class Race extends ParseObject {
    public boolean isAccelerated() {
        return isDataAvailable(ParseKeys.RACE_ACCELERATED) && getBoolean(ParseKeys.RACE_ACCELERATED);
    }
}
