package com.sun.wbem.solarisprovider.serialport;

import com.sun.wbem.utility.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The serial ports and their login services, as the port monitor administration command
 * pmadm lists them. A ttymon service line of "pmadm -L" reads
 * pmtag:pmtype:svctag:flags:id:reserved:reserved:reserved:device:...#comment; the port is
 * the last part of the device's path (/dev/term/a gives "a"), and an "x" among the flags
 * marks a disabled service.
 * The command runs with SOLARIS_ROOT set to the system property solaris.root (default /),
 * the root of the system whose ports are managed.
 */
public class SerialPortInfo {

    static final String PMADM = "/usr/sbin/pmadm";

    // the port names, in the order of the listing
    private Vector ports = new Vector();
    // the SerialPortData of each port name
    private Hashtable services = new Hashtable();

    /**
     * @param util the object manager's log
     */
    public SerialPortInfo(LogUtil util) {
    }

    /**
     * Reads the ports and their services.
     * @return the number of ports
     * @exception SerialPortException when pmadm fails
     */
    public int initData() throws SerialPortException {
        // Only ttymon services are listed, each as one colon-separated line.
        Vector lines = pmadm(new String[] {PMADM, "-L", "-t", "ttymon"});
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            // Only the text before the first '#' is split, so a ':' in the comment adds no field.
            int hash = line.indexOf('#');
            Vector fields = new Vector();
            for (String f = TokenString.getToken(hash < 0 ? line : line.substring(0, hash),
                ":"); f != null; f = TokenString.getToken(null, ":")) {
                fields.addElement(f);
            }
            // A line with fewer than nine fields has no device field and is skipped.
            if (fields.size() < 9) {
                continue;
            }
            String device = (String)fields.elementAt(8);
            // A device with no '/' is kept whole (index -1 + 1 = 0); one ending in '/' gives ""
            // and is skipped.
            String port = device.substring(device.lastIndexOf('/') + 1);
            // Only a port's first service line counts. ports and services always get the same
            // names, so the two stay in step.
            if (port.length() > 0 && !services.containsKey(port)) {
                ports.addElement(port);
                // The comment is everything after the first '#', or "" when there is none.
                services.put(port, new SerialPortData((String)fields.elementAt(0),
                    (String)fields.elementAt(2), hash < 0 ? "" : line.substring(hash + 1),
                    ((String)fields.elementAt(3)).indexOf('x') < 0));
            }
        }
        // Ports from an earlier call stay, with their first data, and are counted again.
        return ports.size();
    }

    /**
     * @param i the index of a port, from 0
     * @return the port's name
     */
    public String getPortName(int i) {
        // i runs from 0 to the count initData returned minus 1; a higher index makes elementAt
        // throw.
        return (String)ports.elementAt(i);
    }

    /**
     * @param port a port name
     * @return the port's service
     * @exception SerialPortException when the port is not known
     */
    public SerialPortData getPortData(String port) throws SerialPortException {
        // Hashtable.get throws NullPointerException for a null port.
        SerialPortData data = (SerialPortData)services.get(port);
        if (data == null) {
            throw new SerialPortException("No serial port " + port + ".");
        }
        return data;
    }

    /**
     * Removes the login service of a port; one removal runs at a time.
     * @param port a port name
     * @exception SerialPortException when the port is not known or pmadm fails
     */
    public void synchronizedDeletePort(String port) throws SerialPortException {
        // The lock is the class object, so removals on different instances also wait for each
        // other.
        synchronized (SerialPortInfo.class) {
            SerialPortData data = getPortData(port);
            pmadm(new String[] {PMADM, "-r", "-p", data.getPortMonTag(), "-s",
                data.getServiceTag()});
        }
    }

    /**
     * Runs pmadm.
     * @return the lines it printed
     * @exception SerialPortException with its output when it fails
     */
    private static Vector pmadm(String[] cmd) throws SerialPortException {
        Vector lines = new Vector();
        try {
            // Error output is merged in, so a failure's message is in the lines read.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            // pmadm works on the system under this root, e.g. "/" for the running system.
            pb.environment().put("SOLARIS_ROOT", System.getProperty("solaris.root", "/"));
            Process p = pb.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // All output is read before waitFor, so a full pipe cannot stall the command.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.addElement(line);
            }
            in.close();
            if (p.waitFor() != 0) {
                // With no output, the message is e.g. "/usr/sbin/pmadm failed."
                throw new SerialPortException(lines.isEmpty()
                    ? cmd[0] + " failed." : (String)lines.lastElement());
            }
        } catch (IOException e) {
            throw new SerialPortException(e.getMessage());
        } catch (InterruptedException e) {
            throw new SerialPortException(e.getMessage());
        }
        return lines;
    }
}
