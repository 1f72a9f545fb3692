/*
 * Parses text into numbers with a fallback default, and checks whether a string is a complete,
 * strictly valid date for a given pattern.
 */
package com.talvitia.barbersalcedo.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ValueParser {

    public double parseDouble(String value, double default_value) {
        double result = default_value;
        try {
            // Double.parseDouble throws NullPointerException on null, hence the second catch;
            // Integer.parseInt reports null as NumberFormatException.
            result = Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            // Error de parseo simplemente se usará el valor por defecto....
        }
        return result;
    }

    public int parseInt(String value, int default_value) {
        int result = default_value;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Error de parseo simplemente se usará el valor por defecto....
        }
        return result;
    }

    public boolean isValidDate(String value, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, new Locale("ES"));
        sdf.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        try {
            // Non-lenient parsing rejects dates such as 31/02/2020 for dd/MM/yyyy, and the index
            // check rejects trailing text such as 01/02/2020x.
            if (sdf.parse(value, position) == null || position.getIndex() != value.length()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
