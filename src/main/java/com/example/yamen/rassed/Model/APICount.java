/*
 * Gson-read answer with a single count, 0 when the key is absent.
 */
package com.example.yamen.rassed.Model;

public class APICount {
    private int count;

    public int getCount() {
        return count;
    }
}
