/*
 * String constants used as keys when passing values through intents, so senders and receivers
 * agree on the exact names.
 */
package com.peltenor.nougatupdate.common;

public class IntentExtras {
    public static final String SCHEDULED_DOZE_ACTIVATED = "peltenor.IntentExtras.SCHEDULED_DOZE_ACTIVATED";
    public static final String GOTO_DOZE_SCREEN = "doze_screen";
    public static final String IMAGE_URL="ImageUrl";
    public static final String IMAGE_NAME="ImageName";
}
