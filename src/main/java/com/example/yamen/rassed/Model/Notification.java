/*
 * Gson fills each field from the JSON key of the same name, so field names such as type_p and
 * place_p must match the server's keys exactly. There is no constructor or setter, so values exist
 * only as parsed.
 */
package com.example.yamen.rassed.Model;

/**
 * One report as the server lists it. etablissement is the establishment's label; video and
 * photo1..photo4 are uploaded file names, a single space when absent.
 */
public class Notification {
    private int id;
    private String etablissement;
    private String delegation;
    private String gouvernorat;
    private String video;
    private String photo1;
    private String photo2;
    private String photo3;
    private String photo4;
    private String texte;
    /**
     * Kept as the server's text, not parsed into a date.
     */
    private String date_creation;
    /**
     * type_p and place_p keep the server's underscored names, and their getters keep them too.
     */
    private String type_p;
    private String place_p;
    private String prenom;
    private String pseudonyme;
    /**
     * The report's state as text, carried as sent.
     */
    private String etat;

    public int getId() {
        return id;
    }

    public String getEtablissement() {
        return etablissement;
    }

    public String getDelegation() {
        return delegation;
    }

    public String getGouvernorat() {
        return gouvernorat;
    }

    public String getVideo() {
        return video;
    }

    public String getPhoto1() {
        return photo1;
    }

    public String getPhoto2() {
        return photo2;
    }

    public String getPhoto3() {
        return photo3;
    }

    public String getPhoto4() {
        return photo4;
    }

    public String getTexte() {
        return texte;
    }

    public String getDate_creation() {
        return date_creation;
    }

    public String getType_p() {
        return type_p;
    }

    public String getPlace_p() {
        return place_p;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getPseudonyme() {
        return pseudonyme;
    }

    public String getEtat() {
        return etat;
    }
}
