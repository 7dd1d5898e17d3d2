/*
 * Parses a rights-table attribute string into an ordered map, with comma values becoming lists,
 * and rebuilds the same string from it.
 */
package com.sun.wbem.solarisprovider.usermgr.common;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The attribute column of the rights tables, read and written back.
 */
public class KeyValueTest {

    @Test
    public void attributeStringRoundTrip() {
        Map set = new LinkedHashMap();
        KeyValue.getAttributes("type=role;auths=solaris.a,solaris.b;profiles=All", set);
        assertEquals("[solaris.a, solaris.b]", set.get("auths").toString());
        assertEquals("type=role;auths=solaris.a,solaris.b;profiles=All",
                     KeyValue.putAttributes(null, set, true));
        // Parsing null adds nothing, so the three keys remain.
        KeyValue.getAttributes(null, set);
        assertEquals(3, set.size());
    }
}
