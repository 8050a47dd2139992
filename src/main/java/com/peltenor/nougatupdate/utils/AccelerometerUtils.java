/*
 * Gives the velocity change as acceleration times elapsed time, for example 2 × 0.5 = 1.
 */
package com.peltenor.nougatupdate.utils;

public class AccelerometerUtils {

    public static float getVelocityFromAcceleration(float timeDifference, float acceleration) {
        return acceleration * timeDifference;
    }
}
