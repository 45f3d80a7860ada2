/*
 * Checked exception type with an optional message and no state of its own.
 */
package com.sg.ralronex;

public class SGApplicationException extends Exception {
    public SGApplicationException() {
    }

    public SGApplicationException(String message) {
        super(message);
    }
}
