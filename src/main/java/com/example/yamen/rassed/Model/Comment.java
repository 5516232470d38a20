/*
 * Models one comment as a prenom and a texte string. The no-argument constructor leaves both null
 * until the setters fill them.
 */
package com.example.yamen.rassed.Model;

public class Comment {
    private String prenom;
    private String texte;

    public Comment()
    {}

    public Comment(String prenom, String texte) {
        this.prenom = prenom;
        this.texte = texte;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getTexte() {
        return texte;
    }

    public void setTexte(String texte) {
        this.texte = texte;
    }
}
