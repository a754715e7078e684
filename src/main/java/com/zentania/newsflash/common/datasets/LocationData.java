/*
 * A named place with its latitude, longitude and state, held as public fields.
 */
package com.zentania.newsflash.common.datasets;

public class LocationData {
    public String name;
    public double latitude;
    public double longitude;
    public String state;
}
