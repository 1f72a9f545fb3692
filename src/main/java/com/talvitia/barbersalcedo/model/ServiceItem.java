/*
 * Holds one salon service's id, name, duration and price, and formats them for display. For
 * example, 30 minutes gives "30 minutos", and 12.5 gives two decimals plus " €".
 */
package com.talvitia.barbersalcedo.model;

import java.text.DecimalFormat;

public class ServiceItem {

    public int id;
    public String name;
    public int minutes;
    public double price;

    public ServiceItem(int id, String name, int minutes, double price) {
        this.id = id;
        this.name = name;
        this.minutes = minutes;
        this.price = price;
    }

    public String getPrice() {
        return new DecimalFormat("0.00").format(price) + " €";
    }

    public String getDuration() {
        return minutes + " minutos";
    }
}
