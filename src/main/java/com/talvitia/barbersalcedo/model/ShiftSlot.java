/*
 * Holds one day of an employee's shifts: a day number and two start/end pairs as strings, filled
 * from h1 to h4 by Employee.
 */
package com.talvitia.barbersalcedo.model;

public class ShiftSlot {

    public int day;
    public String start1;
    public String end1;
    public String start2;
    public String end2;

    public ShiftSlot(int day, String start1, String end1, String start2, String end2) {
        this.day = day;
        this.start1 = start1;
        this.end1 = end1;
        this.start2 = start2;
        this.end2 = end2;
    }
}
