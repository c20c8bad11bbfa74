package org.sysalio.radioapp.model;

public class Banner {

    private String imageURL;
    private String clickURL;
    private String impURL;

    public Banner(String imageURL, String clickURL, String impURL) {
        this.imageURL = imageURL;
        this.clickURL = clickURL;
        this.impURL = impURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    /**
     * The impression URL, requested once per shown banner.
     */
    public String getImpURL() {
        return impURL;
    }
}
