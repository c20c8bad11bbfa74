/*
 * Holds the two URLs of an ad banner: where a click on it leads, and the impression address. Both
 * are set once, in the constructor.
 */
package org.sysalio.radioapp.model;

public class Banner {

    private String clickURL;
    private String impURL;

    public Banner(String imageURL, String clickURL, String impURL) {
        this.clickURL = clickURL;
        this.impURL = impURL;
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
