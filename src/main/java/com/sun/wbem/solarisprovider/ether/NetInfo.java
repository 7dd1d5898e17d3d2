package com.sun.wbem.solarisprovider.ether;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;

public class NetInfo {

    int c;
    int num = 0;
    private native static long getKstatInfo(String dev, String stat);
    private static boolean library_loaded = false;
    static {
        try {
            System.loadLibrary("solprov");
            library_loaded = true;
        } catch (UnsatisfiedLinkError ulae) {
        }
    }

    public static String statTmp     = "/var/sadm/wbem/stat.out";
    public static String configTmp     = "/var/sadm/wbem/config.out";
    public static String netstat  = "/usr/bin/netstat -p";
    public static String ifconfig = "/usr/sbin/ifconfig -au4";

    //PUBLIC METHODS:

    /*
     *  Create temp files to read and write information from and to
     */
    public static void createTmpFiles() {
        int c = 0;
        int processExitValue = -1;
        Runtime rt = null;

        //Delete old tmp files
        deleteTmpFiles();

        try {
            Process p_netstat = null;
            Process p_config = null;

            rt = Runtime.getRuntime();
            if(rt == null)
                return;
            p_netstat = rt.exec(netstat);
            // Each output is copied to its file before waitFor, so a command that prints more than
            // its pipe holds does not block. The exit status is read after waitFor; a nonzero
            // status deletes both files and returns.
            BufferedInputStream in_stat = (BufferedInputStream) p_netstat.getInputStream();
            BufferedWriter statFile = new BufferedWriter(new FileWriter(statTmp, false));

            //create the STAT file
            while((c=in_stat.read()) != -1)
                statFile.write((char) c);
            statFile.flush();
            statFile.close();
            in_stat.close();
            try {
                p_netstat.waitFor();
            }catch(Exception e){System.err.println(e);};
            processExitValue = p_netstat.exitValue();
            if(processExitValue != 0) {
                deleteTmpFiles();
                return;
            }
            rt = Runtime.getRuntime();
            if(rt == null)
                return;
            p_config = rt.exec(ifconfig);
            BufferedInputStream in_config = (BufferedInputStream) p_config.getInputStream();

            BufferedWriter configFile = new BufferedWriter(new FileWriter(configTmp, false));

            //Create the CONFIG file
            while((c=in_config.read()) != -1)
                configFile.write((char) c);

            configFile.flush();
            configFile.close();
            in_config.close();
            try {
                p_config.waitFor();
            }catch(Exception e){System.err.println(e);};
            processExitValue = p_config.exitValue();
            if(processExitValue != 0) {
                deleteTmpFiles();
                return;
            }

        }
        catch(IOException e){
            System.err.println(e);
        }
    }

    // Delete temp files
    public static void deleteTmpFiles() {

        File   config         = new File(configTmp);
        File   stat         =  new File(statTmp);

        if(config.exists())
            config.delete();
        if(stat.exists())
            stat.delete();
    }

    // Get the MAC (Media Access Control) address of this host; the argument is not used
    static public String getMacAddr(String mac) {
        String buff = " ";
        String MAC  = "";
        String Lhost = null;

        try {
            int num =0;
            BufferedReader tmpIn = new BufferedReader (new FileReader(statTmp));
            InetAddress host = InetAddress.getLocalHost();

            // The trailing space keeps a host name from matching a longer name that begins with
            // it. The check below needs the name after column 0.
            Lhost = host.getHostName().concat(" ");

            while((buff = tmpIn.readLine()) != null) {
                if(buff.indexOf(Lhost, 0) > 0) {
                    StringBuffer contents = new StringBuffer(buff);
                    int idx1 = buff.indexOf(':', 0);
                    // This keeps the two characters before the first colon, so the result starts
                    // at the first octet of the address, e.g. "08:00:20:..." rather than
                    // ":00:20:...".
                    contents.delete(0, idx1-2);

                    MAC = contents.substring(0);
                    break;
                }
            }

            tmpIn.close();
        }
        catch(IOException e)
            {
                System.err.println("getMacAddr: " + e);
            }
        return MAC;
    }

    // Get the number of Network Interfaces on the machine
    static public int getNumInterfaces() {
        String buff = " ";
        int num = 0;

        try {
            BufferedReader tmpIn = new BufferedReader (new FileReader(configTmp));
            while((buff = tmpIn.readLine()) != null) {
                // Interface header lines such as "hme0: flags=..." contain a colon. Lines whose
                // colons come from an "ether" address are left out of the count.
                if(buff.indexOf(':', 0) > 0 ) { //if you have a line with a ":" in it
                    if(buff.indexOf("ether", 0) <= 0) //If you don't have a line with the ether word in it
                        num++;
                }
            }
            tmpIn.close();
        }
        catch(IOException e)
            {
                System.err.println("getNUMInterfaces: " + e);
            }

        return num;
    }

    // Get the network interface identifier (i.e. dev 0, hme0, gem0, eri0, etc)
    static public String getDevID(int lines) {
        String buff = " ";
        String device = " ";
        String token = " ";

        try {
            int num = 0;
            BufferedReader tmpIn = new BufferedReader (new FileReader(configTmp));
            InetAddress host = InetAddress.getLocalHost();

            // Reads up to the header line of interface number "lines" (from 0), counting header
            // lines as getNumInterfaces does, so a block of any length (an "ether" line or not)
            // is passed over. The file must hold enough interfaces, because readLine returns null
            // at its end.
            while(num <= lines) {
                buff = tmpIn.readLine();
                if(buff.indexOf(':', 0) > 0 && buff.indexOf("ether", 0) <= 0)
                    num++;
            }
            if(buff.indexOf(':', 0) > 0) { // if its a line with a : in it
                StringTokenizer dev = new StringTokenizer(buff, ":");

                if(dev.hasMoreTokens()) {
                    token = dev.nextToken();
                    token = token.trim();
                }
            }
            tmpIn.close();
        }
        catch(IOException e)
            {
                System.err.println("getDevID: " + e);
            }
        return token.trim();
    }

    // Get network device information from various keywords
    static public String getDevInfo(String dev, String option) {
        String buff = "";
        String value = "";
        int mtu_index = 0;
        int index = 0;

        try {
            BufferedReader tmpIn = new BufferedReader (new FileReader(configTmp));
            while((buff = tmpIn.readLine()) != null) {
                // This is a prefix match, and the first line starting with dev decides the result.
                if(buff.startsWith(dev)) {
                    if(option.equals("mtu")) {
                        mtu_index = buff.indexOf("mtu", 0);
                        index = buff.indexOf("index", 0);

                        // The value is the text between "mtu" and "index", so "mtu 1500 index 2"
                        // gives " 1500 " and the trim on return yields "1500". The line must
                        // contain "mtu" before "index".
                        value = buff.substring(mtu_index+3, index);
                        break;
                    }
                    if(option.equalsIgnoreCase("Available")) {
                        if(buff.indexOf("RUNNING", 0) > 0) { //If that device is running
                            // "3" is returned when RUNNING appears after column 0, otherwise "4".
                            value = "3";
                        }
                        else
                            value ="4";
                        break;
                    }
                    if(option.equalsIgnoreCase("status")) {
                        value = buff;
                        break;
                    }
                    // otherwise, its not a known option and set it to the unknown value
                    value="Unknown";
                    break;
                }
            }
            tmpIn.close();
        }
        catch(IOException e)
            {
                System.err.println("getDevInfo: " + e);
            }
        return value.trim();
    }

    static public long getKstat(String dev, String stat){
        // library_loaded is true only if loadLibrary returned normally. Otherwise 0 is returned
        // without calling native code.
        if (library_loaded){
            return getKstatInfo(dev, stat);
        }
        else return 0;
    }

}
