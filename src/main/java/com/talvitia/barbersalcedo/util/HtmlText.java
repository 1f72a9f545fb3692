/*
 * Wraps an HTML string and converts it to a styled Spanned, picking the Html.fromHtml overload
 * that the running Android version supports.
 */
package com.talvitia.barbersalcedo.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlText {

    private String text;

    public HtmlText(String text) {
        this.text = text;
    }

    public Spanned toSpanned() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }
}
