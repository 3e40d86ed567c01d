/*
 * Checked exception holding either a message or an int error code; the message constructor leaves
 * the code at 0.
 */
package com.intel.host.ipt.iha;

public class IhaJniException extends Exception {
    private int errorCode = 0;
    public IhaJniException(String message) {
        super(message);
    }

    public IhaJniException(int value) {
        errorCode = value;
    }

    public int GetError() {
        return errorCode;
    }
}
