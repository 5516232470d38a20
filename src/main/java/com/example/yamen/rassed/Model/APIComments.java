/*
 * Gson-read answer of a comments request; Gson leaves comments null if its key is missing.
 */
package com.example.yamen.rassed.Model;

public class APIComments {
    private boolean error;
    private Comment[] comments;

    public boolean isError() {
        return error;
    }

    public Comment[] getComments() {
        return comments;
    }
}
