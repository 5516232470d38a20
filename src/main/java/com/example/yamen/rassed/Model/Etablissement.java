/*
 * Gson-read establishment as the server lists it: its id, its label, and the governorate and
 * delegation where it lies, the same four values an EtabCard carries.
 */
package com.example.yamen.rassed.Model;

public class Etablissement {
    private int id;
    private String label;
    private String gouvernorat;
    private String delegation;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getGouvernorat() {
        return gouvernorat;
    }

    public String getDelegation() {
        return delegation;
    }
}
