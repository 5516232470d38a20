/*
 * Holds one comment's prenom and text; CommentsActivity builds these from the server response for
 * CommentAdapter.
 */
package com.example.yamen.rassed;

public class CommentCard {


    String prenom =" " ,comment=" ";

    public CommentCard(String prenom, String comment) {
        this.prenom = prenom;
        this.comment = comment;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
