/*
 * Plain holder for one row of the establishment picker: the numeric id passed on when the row is
 * tapped, plus the label, governorate and delegation that EtabAdapter shows.
 */
package com.example.yamen.rassed;

public class EtabCard {
    int id;
    String label, gouvernorat, delegation;

    public EtabCard(int id, String label, String gouvernorat, String delegation) {
        this.id = id;
        this.label = label;
        this.gouvernorat = gouvernorat;
        this.delegation = delegation;
    }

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
