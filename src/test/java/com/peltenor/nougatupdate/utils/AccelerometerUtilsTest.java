/*
 * Checks that AccelerometerUtils.getVelocityFromAcceleration(0.5f, 3f) gives exactly 1.5f, with
 * zero tolerance.
 */
package com.peltenor.nougatupdate.utils;

import org.junit.Test;
import static org.junit.Assert.assertEquals;

public class AccelerometerUtilsTest {
    @Test public void velocity() {
        assertEquals(1.5f, AccelerometerUtils.getVelocityFromAcceleration(0.5f, 3f), 0f);
    }
}
