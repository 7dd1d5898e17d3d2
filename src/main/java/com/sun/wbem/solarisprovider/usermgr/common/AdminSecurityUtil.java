package com.sun.wbem.solarisprovider.usermgr.common;

import org.apache.commons.codec.digest.Crypt;

/**
 * Password helpers of the user manager.
 */
public class AdminSecurityUtil {

    /**
     * Only static helpers; no instances.
     */
    private AdminSecurityUtil() {
    }

    /**
     * Hashes a clear-text password as crypt(3) does for the shadow table: a SHA-512 ("$6$")
     * hash with a random salt.
     * @param clearPassword the password in clear text
     * @return the hash, as the shadow password field holds it
     */
    public static String createUnixPassword(String clearPassword) {
        // With no salt given, commons-codec picks a random one, so one password gives a different
        // hash on each call.
        return Crypt.crypt(clearPassword);
    }
}
