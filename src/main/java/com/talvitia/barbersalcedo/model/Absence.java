/*
 * Holds one absence period of an employee. Employee fills it from an 'ausencias' entry, and the
 * dates stay raw strings that are never parsed.
 */
package com.talvitia.barbersalcedo.model;

public class Absence {

    public String description;
    public String startDate;
    public String endDate;

    public Absence(String description, String startDate, String endDate) {
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
    }

}
