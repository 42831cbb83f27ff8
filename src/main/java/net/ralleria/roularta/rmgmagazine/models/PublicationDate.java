/*
 * Groups the publications of one day under a date key, with one price for the whole group. The
 * price starts null and is set only through setPrice.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * The publications of one day, sold together under one key and price.
 */
public class PublicationDate {

    private String publicationDateKey;
    private ArrayList<Publication> publicationList;
    private String price;

    public PublicationDate(String publicationDateKey, ArrayList<Publication> publicationList) {
        this.publicationDateKey = publicationDateKey;
        // The list passed in is stored as given, not copied.
        this.publicationList = publicationList;
    }

    public String getPublicationDateKey() {
        return publicationDateKey;
    }

    public void setPublicationDateKey(String publicationDateKey) {
        this.publicationDateKey = publicationDateKey;
    }

    public ArrayList<Publication> getPublicationList() {
        return publicationList;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
