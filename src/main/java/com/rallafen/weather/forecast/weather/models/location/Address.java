/*
 * Holds one saved location: an id, a formatted address string, a Geometry, country and city text,
 * and the flags isCurrentAddress and isAdView.
 */
package com.rallafen.weather.forecast.weather.models.location;

import java.io.Serializable;

/**
 * Serializable writes every non-transient field, so serializing an instance whose geometry is set
 * also needs Geometry to be Serializable.
 */
public class Address implements Serializable {
    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    /**
     * country and city start as empty strings, so reading them never yields null unless a caller
     * assigns null.
     */
    public String country = "";
    public String city = "";
    private String formatted_address;
    private Geometry geometry;

    public Address() {
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
