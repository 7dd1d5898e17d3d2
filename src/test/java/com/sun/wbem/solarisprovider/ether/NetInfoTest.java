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
            write("/sys/class/net/" + dev + "/statistics/rx_bytes", 1000 + i + "\n");
            write("/sys/class/net/" + dev + "/statistics/tx_bytes", 2000 + i + "\n");
            assertEquals(1000 + i, NetInfo.getKstat(dev, "rbytes64"));
            assertEquals(2000 + i, NetInfo.getKstat(dev, "obytes64"));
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
