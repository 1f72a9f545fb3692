/*
 * Holds seven strings, set once by the constructor in the order of its parameters; nothing here
 * parses or checks them. value1, value2, value3 and value7 carry no further meaning in this code.
 */
package com.talvitia.barbersalcedo.model;

public class ShiftSlotUnused {

    public String value1;
    public String value2;
    public String value3;
    public String date;
    public String time;
    public String employeeId;
    public String value7;

    public ShiftSlotUnused(String value1, String value2, String value3, String date, String time,
                           String employeeId, String value7) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.date = date;
        this.time = time;
        this.employeeId = employeeId;
        this.value7 = value7;
    }

}
