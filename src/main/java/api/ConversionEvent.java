/*
 * Plain holder of a conversion's data, filled through setters and handed through
 * EvdeNorManager.trackConversion to EngagementManager.
 */
package api;

import java.util.Map;

/**
 * A conversion the app reports: type 3 (in-app purchase) or 7, with its order.
 */
public class ConversionEvent {
    /**
     * Unset fields keep Java defaults: 0 for the numbers, null for orderId and properties.
     */
    private int conversionType;
    private String orderId;
    private double orderTotal;
    private int orderQuantity;
    /**
     * The setter stores the caller's map reference itself, so later changes the caller makes to
     * that map show through here.
     */
    private Map<String, String> properties;

    public int getConversionType() {
        return conversionType;
    }

    public void setConversionType(int conversionType) {
        this.conversionType = conversionType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public int getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(int orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
