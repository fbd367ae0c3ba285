/*
 * Mutable holder of seven string fields with a getter and setter each. Nothing is parsed or
 * checked, so every field starts null and stays whatever text is set.
 */
package com.belvirix.belvirix.UtilityData;

/**
 * The stamp order StampSaleActivity builds: type, shape, quality, estimate, details, address and
 * delivery days.
 */
public class StampDetails {
    /**
     * Estimate and delivery are held as text like the rest. Anyone who needs them as numbers has
     * to convert them, and handle null and bad formats there.
     */
    String type, shape, quality, estimate, details, address, delivery;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getEstimate() {
        return estimate;
    }

    public void setEstimate(String estimate) {
        this.estimate = estimate;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }
}
