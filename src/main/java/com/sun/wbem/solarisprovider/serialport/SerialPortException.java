package com.sun.wbem.solarisprovider.serialport;

/**
 * A failure to read or change the serial ports' services.
 */
public class SerialPortException extends Exception {

    /**
     * @param msg the text of the failure
     */
    public SerialPortException(String msg) {
        // pmadm failures pass its last output line here as the message.
        super(msg);
    }
}
