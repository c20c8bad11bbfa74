package org.sysalio.radioapp.model;

/**
 * One entry of today's schedule; start is the "HH:mm" text from the server.
 */
public class Show {

    private String name;
    private String start;
    private boolean onAir;

    public Show(String name, String start, boolean onAir) {
        this.name = name;
        this.start = start;
        this.onAir = onAir;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public boolean isOnAir() {
        return onAir;
    }
}
