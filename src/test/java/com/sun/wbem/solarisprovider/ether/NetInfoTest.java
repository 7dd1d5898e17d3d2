/*
 * Points NetInfo's static command strings and scratch file paths at scripts under stubs/netinfo
 * and files below the scratch root, runs createTmpFiles, and compares the parsed interfaces with
 * the JDK's NetworkInterface view of this machine. Byte counters come from files the test writes
 * under the scratch root's /sys/class/net. A copy of the class from a separate loader must report
 * zero counters. Other tests feed a hand-written ifconfig listing and a neighbour table of 3000
 * lines.
 */
package com.sun.wbem.solarisprovider.ether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * NetInfo on this machine's interfaces, through the stand-ins of the two commands it runs
 * (stubs/netinfo), and the native kstat stand-in on counters written under the scratch root.
 */
public class NetInfoTest extends ScratchRoot {

    @Test
    public void readsTheInterfaces() throws Exception {
        NetInfo.ifconfig = "stubs/netinfo/ifconfig -au4";
        NetInfo.netstat = "stubs/netinfo/netstat -p";
        NetInfo.configTmp = new File(root, "config.out").getPath();
        NetInfo.statTmp = new File(root, "stat.out").getPath();
        // getNumInterfaces, getDevID and getDevInfo read the files written here, so this call must
        // come first.
        NetInfo.createTmpFiles();
        int n = NetInfo.getNumInterfaces();
        assertTrue(n > 0);
        String mac = "";
        for (int i = 0; i < n; i++) {
            String dev = NetInfo.getDevID(i);
            NetworkInterface ni = NetworkInterface.getByName(dev);
            assertTrue(dev, ni.isUp());
            assertEquals(String.valueOf(ni.getMTU()), NetInfo.getDevInfo(dev, "mtu"));
            assertEquals("3", NetInfo.getDevInfo(dev, "Available"));
            assertTrue(NetInfo.getDevInfo(dev, "status").startsWith(dev + ": flags="));
            // rbytes64 is read from rx_bytes and obytes64 from tx_bytes; adding i makes each
            // interface distinct, so the second one expects 1001 and 2001.
            write("/sys/class/net/" + dev + "/statistics/rx_bytes", 1000 + i + "\n");
            write("/sys/class/net/" + dev + "/statistics/tx_bytes", 2000 + i + "\n");
            assertEquals(1000 + i, NetInfo.getKstat(dev, "rbytes64"));
            assertEquals(2000 + i, NetInfo.getKstat(dev, "obytes64"));
            String address = new String(Files.readAllBytes(Paths.get(
                "/sys/class/net/" + dev + "/address"))).trim();
            // The expected MAC is the first address, in getDevID order, that is not all zeros and
            // colons, which skips loopback; it stays empty when no interface has one.
            if (mac.length() == 0 && !address.matches("[0:]*")) {
                mac = address;
            }
        }
        // An unknown counter reads as 0.
        assertEquals(0, NetInfo.getKstat("lo", "nosuchcounter"));
        assertEquals(mac, NetInfo.getMacAddr(null));
        NetInfo.deleteTmpFiles();
        assertFalse(new File(NetInfo.configTmp).exists() || new File(NetInfo.statTmp).exists());
    }

    /**
     * The test fails if reading takes over 20000 ms.
     */
    @Test(timeout = 20000)
    public void aBigNeighbourTableIsReadWhole() throws Exception {
        // The script prints the usual netstat output, then 3000 neighbour lines.
        File netstat = write("/netstat", "#!/bin/sh\nstubs/netinfo/netstat -p\nseq 3000 | "
                             + "while read i; do echo \"eth0   10.0.0.$i 255.255.255.255 "
                             + "         02:00:00:00:00:01\"; done\n");
        netstat.setExecutable(true);
        NetInfo.netstat = netstat.getPath();
        NetInfo.ifconfig = "stubs/netinfo/ifconfig -au4";
        NetInfo.configTmp = new File(root, "config.out").getPath();
        NetInfo.statTmp = new File(root, "stat.out").getPath();
        NetInfo.createTmpFiles();
        // stat.out must end with the line for 10.0.0.3000, so the whole output is captured.
        assertTrue(read("/stat.out").endsWith("10.0.0.3000 255.255.255.255          "
                                              + "02:00:00:00:00:01\n"));
        assertTrue(NetInfo.getNumInterfaces() > 0);
    }

    @Test
    public void interfacesWithEtherLinesAreFound() throws Exception {
        // Written directly, without createTmpFiles, so parsing starts from configTmp alone. Three
        // header lines give three interfaces in listing order; tab-indented inet and ether lines
        // are not counted, and lo0 counts though it has no ether line.
        NetInfo.configTmp = write("/config.out",
            "lo0: flags=2001000849<UP,LOOPBACK,RUNNING,MULTICAST,IPv4,VIRTUAL> mtu 8232 index 1\n"
            + "\tinet 127.0.0.1 netmask ff000000\n"
            + "hme0: flags=1000843<UP,BROADCAST,RUNNING,MULTICAST,IPv4> mtu 1500 index 2\n"
            + "\tinet 192.168.1.10 netmask ffffff00 broadcast 192.168.1.255\n"
            + "\tether 8:0:20:a1:b2:c3\n"
            + "hme1: flags=1000843<UP,BROADCAST,RUNNING,MULTICAST,IPv4> mtu 1500 index 3\n"
            + "\tinet 192.168.2.10 netmask ffffff00 broadcast 192.168.2.255\n"
            + "\tether 8:0:20:a1:b2:c4\n").getPath();
        assertEquals(3, NetInfo.getNumInterfaces());
        assertEquals("lo0", NetInfo.getDevID(0));
        assertEquals("hme0", NetInfo.getDevID(1));
        assertEquals("hme1", NetInfo.getDevID(2));
    }

    @Test
    public void noCountersWhenTheLibraryDoesNotLoad() throws Exception {
        write("/sys/class/net/lo/statistics/rx_bytes", "1000\n");
        assertEquals(1000, NetInfo.getKstat("lo", "rbytes64"));
        // The copy loaded apart, where the native library fails, must return 0 even though
        // rx_bytes holds 1000; invoke boxes the long, hence 0L.
        assertEquals(0L, reloaded(NetInfo.class).getMethod("getKstat", String.class, String.class)
                     .invoke(null, "lo", "rbytes64"));
    }
}
