package org.sysalio.radioapp.model;

/**
 * The station's about page, an HTML fragment.
 */
public class AboutRadio {

    private String body;

    public AboutRadio(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
