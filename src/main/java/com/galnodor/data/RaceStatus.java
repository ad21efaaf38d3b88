/*
 * Keeps the status ids as string constants and builds pointer objects for the two statuses the
 * passenger side writes. Both factories return unfetched objects that carry only the class and the
 * id, which is enough to save as a pointer on a ride.
 */
package com.galnodor.data;

import com.galnodor.utils.ParseKeys;
import com.parse.ParseObject;

/**
 * Ride status ids: the object ids of the backend's status rows, plus NONE and CREATING, which
 * only live in the preferences.
 */
public final class RaceStatus {
    private RaceStatus() {}

    public static final String NONE = "nenhum";
    public static final String CREATING = "criando";
    public static final String SEARCHING = "procurando";
    public static final String ACCEPTED = "aceita";
    public static final String DRIVER_ON_THE_WAY = "acaminho";
    public static final String STARTED = "iniciada";
    public static final String FINISHED = "finalizada";
    public static final String CANCELED = "cancelada";
    public static final String CANCELED_BY_DRIVER = "cancMotor";
    public static final String CANCELED_BY_PASSENGER = "cancPass";

    public static ParseObject waitingStatus() {
        return ParseObject.createWithoutData(ParseKeys.RACE_STATUS_CLASS, SEARCHING);
    }

    /**
     * Used by the cancel flow in BaseRideRequestActivity as the status written to the ride.
     */
    public static ParseObject canceledStatus() {
        return ParseObject.createWithoutData(ParseKeys.RACE_STATUS_CLASS, CANCELED_BY_PASSENGER);
    }
}
