/*
 * Holds one report's display values. The constructor sets them once and the getters read them
 * back; nothing in this class changes them afterwards. The links are used as given, so checking a
 * link for the one-space marker is left to whoever reads the card.
 */
package com.example.yamen.rassed;

/**
 * One report as the home list shows it. etablissement holds the establishment on its first line
 * and its place on the second; a link of one character (" ") means that picture is absent.
 */
public class NotificationCard {
    /**
     * The report's numeric id, kept apart from the text fields.
     */
    int id;
    /**
     * thumbnailLink is the video's picture and photo1Link to photo4Link are up to four photos,
     * each following the one-space rule for absence; date, type, place, prenom, pseudonyme and
     * etat are plain text.
     */
    String etablissement, message, thumbnailLink, photo1Link, photo2Link, photo3Link, photo4Link,
            date, type, place, prenom, pseudonyme, etat;

    /**
     * Takes fourteen values in field order. Thirteen are Strings, so swapping two of them still
     * compiles and silently mixes up the fields; callers must keep to this order.
     */
    public NotificationCard(int id, String etablissement, String message, String thumbnailLink,
                            String photo1Link, String photo2Link, String photo3Link, String photo4Link,
                            String date, String type, String place, String prenom, String pseudonyme,
                            String etat) {
        this.id = id;
        this.etablissement = etablissement;
        this.message = message;
        this.thumbnailLink = thumbnailLink;
        this.photo1Link = photo1Link;
        this.photo2Link = photo2Link;
        this.photo3Link = photo3Link;
        this.photo4Link = photo4Link;
        this.date = date;
        this.type = type;
        this.place = place;
        this.prenom = prenom;
        this.pseudonyme = pseudonyme;
        this.etat = etat;
    }

    public int getId() {
        return id;
    }

    public String getEtablissement() {
        return etablissement;
    }

    public String getMessage() {
        return message;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public String getPhoto1Link() {
        return photo1Link;
    }

    public String getPhoto2Link() {
        return photo2Link;
    }

    public String getPhoto3Link() {
        return photo3Link;
    }

    public String getPhoto4Link() {
        return photo4Link;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getPlace() {
        return place;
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
