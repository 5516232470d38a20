package com.example.yamen.rassed.Model;

/**
 * Answer of the calls that only succeed or fail. message says why, in either case.
 */
public class APIValidation {
    private boolean result;
    private String message;

    public boolean isResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
