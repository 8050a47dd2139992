/*
 * Three status values for a download: in progress, finished, or failed.
 */
package com.peltenor.nougatupdate.common.enums;

public enum StatusEnum {
    Downloading,
    Downloaded,
    Failed
}
