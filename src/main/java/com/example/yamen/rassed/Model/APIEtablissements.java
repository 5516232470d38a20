/*
 * Bundles the reply to IMyAPI.getEtablissementsByUser: an error flag, an optional message and an
 * Etablissement array. Each value is read and written through a plain getter and setter.
 */
package com.example.yamen.rassed.Model;

public class APIEtablissements {
    private boolean error;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public Etablissement[] getEtablissements() {
        return etablissements;
    }

    public void setEtablissements(Etablissement[] etablissements) {
        this.etablissements = etablissements;
    }

    /**
     * Null until setEtablissements runs. The getter returns this array itself, not a copy, so
     * callers that change it change the stored array.
     */
    private Etablissement[] etablissements;

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    private String error_msg;
}
