/*
 * Request body with latitude and longitude, both sent as strings rather than numbers.
 */
package com.zalviren.carbon.model.request;

public class RoomRequest {
    private String latitude;
    private String longitude;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
