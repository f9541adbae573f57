/*
 * Reads the field's text and trims it; spaces, tabs and line breaks alone count as empty.
 */
package app.util;

import android.widget.EditText;

/**
 * Checks on the text of the app's input fields.
 */
public class InputHelper {

    /**
     * True when the field holds nothing but blanks.
     */
    public static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }
}
