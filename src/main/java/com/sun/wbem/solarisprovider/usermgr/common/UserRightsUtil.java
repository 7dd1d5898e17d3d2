package com.sun.wbem.solarisprovider.usermgr.common;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.usermgr.profs.ProfAttrObj;
import com.sun.wbem.solarisprovider.usermgr.users.UserAttrObj;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.wbem.cim.CIMObjectPath;

/**
 * Checks that the caller may grant or take away what a change of a rights entry (user_attr,
 * prof_attr) grants or takes away: authorizations, profiles, roles and the attributes that
 * need an authorization of their own.
 */
public class UserRightsUtil {

    private static final String GRANT = "grant";
    private static final String PROF_ASSIGN = "solaris.profmgr.assign";
    private static final String ROLE_ASSIGN = "solaris.role.assign";

    private ProviderUtility provUtil;

    /**
     * @param provUtil the caller's rights
     */
    public UserRightsUtil(ProviderUtility provUtil) {
        this.provUtil = provUtil;
    }

    /**
     * Each authorization added or removed needs the caller to hold it and the grant
     * authorization of its parent (solaris.admin.usermgr.grant for solaris.admin.usermgr.read).
     * @param oldAttr the entry as it stands, null for a new one
     * @param newAttr the entry to write
     * @exception UserException EXM_URU_AUTH for the first one the caller may not grant
     */
    public void checkAuthAssignRights(ExtAttrObj oldAttr, ExtAttrObj newAttr)
        throws UserException {
        // Both the added and the removed authorizations need the rights. Taking one away is
        // checked like granting it.
        Vector auths = changed(oldAttr, newAttr, "auths");
        for (int i = 0; i < auths.size(); i++) {
            String auth = (String) auths.elementAt(i);
            // The part up to the last '.' is kept and "grant" is appended, so
            // "solaris.admin.usermgr.read" gives "solaris.admin.usermgr.grant". A name with no '.'
            // gives just "grant".
            String grant = auth.substring(0, auth.lastIndexOf('.') + 1) + GRANT;
            // Both tests are made against no object, unlike the profile and role checks.
            if (!provUtil.testRights(auth, null) || !provUtil.testRights(grant, null)) {
                throw new UserException("EXM_URU_AUTH", auth, grant);
            }
        }
    }

    /**
     * Adding or removing profiles needs solaris.profmgr.assign.
     * @param oldAttr the entry as it stands, null for a new one
     * @param newAttr the entry to write
     * @param op the object of the request
     * @exception UserException EXM_URU_PROF when the caller lacks it
     */
    public void checkProfAssignRights(ExtAttrObj oldAttr, ExtAttrObj newAttr, CIMObjectPath op)
        throws UserException {
        Vector profs = changed(oldAttr, newAttr, "profiles");
        // One right covers any number of profiles. The message names only the first changed one.
        if (!profs.isEmpty() && !provUtil.testRights(PROF_ASSIGN, op)) {
            throw new UserException("EXM_URU_PROF", (String) profs.elementAt(0), PROF_ASSIGN);
        }
    }

    /**
     * Adding or removing roles of a user, or members of a role, needs solaris.role.assign.
     * @param name the user or role name
     * @param userType "role" or "normal"
     * @param oldAttr the entry as it stands, null for a new one
     * @param newAttr the entry to write
     * @param op the object of the request
     * @exception UserException EXM_URU_ROLE when the caller lacks it
     */
    public void checkRoleAssignRights(String name, String userType, UserAttrObj oldAttr,
                                      UserAttrObj newAttr, CIMObjectPath op)
        throws UserException {
        // A role's entry lists its members under "members". A user's entry lists its roles under
        // "roles".
        String key = "role".equals(userType) ? "members" : "roles";
        if (!changed(oldAttr, newAttr, key).isEmpty() && !provUtil.testRights(ROLE_ASSIGN, op)) {
            throw new UserException("EXM_URU_ROLE", name, ROLE_ASSIGN);
        }
    }

    /**
     * Changing an attribute that the entry's class maps to an authorization (e.g. privs to
     * solaris.admin.privilege.write) needs that authorization.
     * @param oldAttr the entry as it stands, null for a new one
     * @param newAttr the entry to write
     * @exception UserException EXM_URU_ATTR when the caller lacks it
     */
    public void checkAttrAssignRights(ExtAttrObj oldAttr, ExtAttrObj newAttr)
        throws UserException {
        // The map is looked up by the runtime class of newAttr. A class with no map means no
        // attribute needs a right of its own, and the loop below does not run.
        Hashtable map = (Hashtable) ExtAttrObj.authAttrMap.get(newAttr.getClass());
        for (Iterator i = map == null ? null : map.entrySet().iterator();
             i != null && i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            // Each mapped attribute that changes needs its own authorization. The first one
            // missing stops the check.
            if (!changed(oldAttr, newAttr, key).isEmpty()
                && !provUtil.testRights((String) e.getValue(), null)) {
                throw new UserException("EXM_URU_ATTR", key, (String) e.getValue());
            }
        }
    }

    /** The values of key that newAttr has and oldAttr (which may be null) lacks. */
    static Vector added(ExtAttrObj oldAttr, ExtAttrObj newAttr, String key) {
        Vector v = new Vector();
        Vector now = newAttr.getAttribute(key);
        // With no old entry, every value of the new one counts as added.
        Vector before = oldAttr == null ? null : oldAttr.getAttribute(key);
        for (int i = 0; now != null && i < now.size(); i++) {
            // Vector.contains compares with equals, so a value repeated in the new entry but
            // absent before is added once per repeat.
            if (before == null || !before.contains(now.elementAt(i))) {
                v.addElement(now.elementAt(i));
            }
        }
        return v;
    }

    /**
     * The values of key that one entry has and the other lacks. A profile's write merges into the
     * stored row, so a key its new entry leaves out is unchanged.
     */
    private static Vector changed(ExtAttrObj oldAttr, ExtAttrObj newAttr, String key) {
        Vector v = added(oldAttr, newAttr, key);
        // For a profile whose new entry leaves the key out, removed values are not counted,
        // because the stored values stay.
        if (oldAttr != null
            && !(newAttr instanceof ProfAttrObj && newAttr.getAttribute(key) == null)) {
            // Removed values follow the added ones, so the first element is always an added value
            // when one exists.
            v.addAll(added(newAttr, oldAttr, key));
        }
        return v;
    }
}
