/*
 * Keeps one user's profile in static fields shared across the process. Strings other than
 * date_creation start null, and id and tel start at 0.
 */
package com.example.yamen.rassed.Common;

public class GlobalVars {
    public static int id=0;
    public static String email;
    public static int tel;
    public static String nom;
    public static String prenom;
    public static String attribut;
    public static String gouvernorat;
    public static String delegation;
    public static String domaine;
    public static String date_creation="";
    public static String pw;

    protected GlobalVars(){



    }
}
