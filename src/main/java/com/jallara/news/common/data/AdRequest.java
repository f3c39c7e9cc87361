/*
 * Holds a device manufacturer string that is fixed at construction.
 */
package com.jallara.news.common.data;

public class AdRequest {
    public final String deviceManufacturer;

    public AdRequest(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }
}
