/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

/** A property of the patch tool: its name, values and flags. */
public class PropertyInfo {

    private String name;
    private String currentValue;
    private String defaultValue;
    private String description;
    private boolean publicFlag;
    private boolean secretFlag;

    PropertyInfo(String name, String currentValue, String defaultValue, String description,
            boolean publicFlag, boolean secretFlag) {
        this.name = name;
        this.currentValue = currentValue;
        this.defaultValue = defaultValue;
        this.description = description;
        this.publicFlag = publicFlag;
        this.secretFlag = secretFlag;
    }

    /** @return the name */
    public String getPropertyName() {
        return name;
    }

    /** @return the value in force, or null when it has none */
    public String getCurrentValue() {
        return currentValue;
    }

    /** @return the default value, "" for none */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** @return what it is for */
    public String getDescription() {
        return description;
    }

    /** @return whether users are meant to set it */
    public boolean getPublicFlag() {
        return publicFlag;
    }

    /** @return whether its value is kept from readers */
    public boolean getSecretFlag() {
        return secretFlag;
    }
}
