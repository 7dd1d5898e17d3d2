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
 * (stubs/netinfo) and the native kstat stand-in.
 */
public class NetInfoTest extends ScratchRoot {

    private static long counter(String dev, String name) throws Exception {
        return Long.parseLong(new String(Files.readAllBytes(Paths.get(
            "/sys/class/net/" + dev + "/statistics/" + name))).trim());
    }

    @Test
    public void readsTheInterfaces() throws Exception {
        NetInfo.ifconfig = "stubs/netinfo/ifconfig -au4";
        NetInfo.netstat = "stubs/netinfo/netstat -p";
        NetInfo.configTmp = new File(root, "config.out").getPath();
        NetInfo.statTmp = new File(root, "stat.out").getPath();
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
            long before = counter(dev, "rx_bytes");
            long kstat = NetInfo.getKstat(dev, "rbytes64");
            assertTrue(before <= kstat && kstat <= counter(dev, "rx_bytes"));
            String address = new String(Files.readAllBytes(Paths.get(
                "/sys/class/net/" + dev + "/address"))).trim();
            if (mac.length() == 0 && !address.matches("[0:]*")) {
                mac = address;
            }
        }
        assertEquals(0, NetInfo.getKstat("lo", "nosuchcounter"));
        assertEquals(mac, NetInfo.getMacAddr(null));
        NetInfo.deleteTmpFiles();
        assertFalse(new File(NetInfo.configTmp).exists() || new File(NetInfo.statTmp).exists());
    }
}
