package com.example.yamen.rassed.Model;

/**
 * Response wrapper for the label lists (governorates, delegations, types...). labels stays null
 * until it is set.
 */
public class APILabels {
    private String[] labels;

    public String[] getLabels() {
        return labels;
    }
}
