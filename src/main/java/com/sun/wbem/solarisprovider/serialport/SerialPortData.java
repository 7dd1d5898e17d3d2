package com.sun.wbem.solarisprovider.serialport;

/**
 * The login service of one serial port: its port monitor, service tag, comment and state.
 */
public class SerialPortData {

    /**
     * The four values are set only by the constructor and nothing here changes them afterwards.
     */
    private String portMonTag;
    private String serviceTag;
    private String comment;
    /**
     * False when the service's flags in the pmadm listing hold an "x".
     */
    private boolean enabled;

    /**
     * @param portMonTag the tag of the port monitor serving the port
     * @param serviceTag the tag of the service on the port
     * @param comment the service's comment
     * @param enabled whether the service is enabled
     */
    public SerialPortData(String portMonTag, String serviceTag, String comment,
        boolean enabled) {
        // The values are stored as given, with no check for null or empty strings.
        this.portMonTag = portMonTag;
        this.serviceTag = serviceTag;
        this.comment = comment;
        this.enabled = enabled;
    }

    /** @return the tag of the port monitor serving the port */
    public String getPortMonTag() {
        return portMonTag;
    }

    /** @return the tag of the service on the port */
    public String getServiceTag() {
        return serviceTag;
    }

    /** @return the service's comment */
    public String getComment() {
        return comment;
    }

    /** @return whether the service is enabled */
    public boolean isEnableSet() {
        return enabled;
    }
}
