package org.sysalio.radioapp.database;

/**
 * One row of the versions table: the id is a VersionType ordinal.
 */
public class Version
{
    private int id;
    private String value;

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
