/*
 * Gson fills these private fields by matching JSON keys to field names, so renaming a field
 * silently leaves it at its default. There are no setters, and every value comes from the server's
 * answer.
 */
package com.example.yamen.rassed.Model;

/**
 * Answer of the account calls. error_msg accompanies an error of true; otherwise the user's fields
 * are filled.
 */
public class APIResponse {
    private boolean error;
    private String error_msg;
    /**
     * The account key that later calls send, such as updateUserPw in NewPwActivity.
     */
    private int id;
    private String nom;
    private String prenom;
    private String attribut;
    private String domaine;
    private String email;
    /**
     * Held as an int, so a number keeps only its digits, with no leading zero or '+'; MainActivity
     * stores it with putInt.
     */
    private int tel;
    private String gouvernorat;
    private String delegation;
    /**
     * Kept as the server's text and never parsed.
     */
    private String date_creation;

    public boolean isError() {
        return error;
    }

    public String getError_msg() {
        return error_msg;
    }

    public int getId() {
        return id;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getAttribut() {
        return attribut;
    }

    public String getDomaine() {
        return domaine;
    }

    public String getEmail() {
        return email;
    }

    public int getTel() {
        return tel;
    }

    public String getGouvernorat() {
        return gouvernorat;
    }

    public String getDelegation() {
        return delegation;
    }

    public String getDate_creation() {
        return date_creation;
    }
}
