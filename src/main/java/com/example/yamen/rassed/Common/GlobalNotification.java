/*
 * Holds one notification's fields in static, process-wide slots, so all code in the app reads and
 * overwrites the same single set of values. Every string slot starts as one space instead of null,
 * and id starts at 0.
 */
package com.example.yamen.rassed.Common;

public class GlobalNotification {
    public static int id = 0;
    public static String etablissement = " ";
    public static String message=" ";
    public static String ThumbnailLink = " ";
    public static String photo1Link = " ";
    public static String photo2Link = " ";
    public static String photo3Link = " ";
    public static String photo4Link = " ";
    public static String date = " ";
    public static String type = " ";
    public static String place = " ";
    public static String prenom = " ";
    public static String pseudonyme = " ";
    public static String id_etablissement = " ";
    public static String id_utilisateur = " ";

    /**
     * Protected, so other code cannot create instances here but subclasses still can; instances
     * would add nothing, since all state is static.
     */
    protected GlobalNotification(){

    }

}
