package net.ralleria.roularta.rmgmagazine.models;

/**
 * One magazine issue: a cover of the old app's cover table, or a product with its store price.
 */
public class Publication {

    private String editionCode;
    private String date;
    private String publicationDate;
    private String publicationKey;
    private int aantalTar;
    private String price;

    public Publication(String price, String publicationKey) {
        this.price = price;
        this.publicationKey = publicationKey;
    }

    public Publication(String editionCode, String date, String publicationDate, String publicationKey, int aantalTar, String price) {
        this(price, publicationKey);
        this.editionCode = editionCode;
        this.date = date;
        this.publicationDate = publicationDate;
        this.aantalTar = aantalTar;
    }

    public String getEditionCode() {
        return editionCode;
    }

    public String getDate() {
        return date;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public String getPublicationKey() {
        return publicationKey;
    }

    public void setPublicationKey(String publicationKey) {
        this.publicationKey = publicationKey;
    }

    /**
     * The number of zip parts the magazine was downloaded in.
     */
    public int getAantalTar() {
        return aantalTar;
    }

    public String getPrice() {
        return price;
    }
}
