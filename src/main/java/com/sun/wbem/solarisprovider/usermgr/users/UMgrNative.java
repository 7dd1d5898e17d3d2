package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.project.ProjectObj;
import com.sun.wbem.solarisprovider.project.SolarisProjectTable;

/**
 * What the user manager asks of the local system: the shadow lock string, whether a name is a
 * user or a role of this host, and a user's default project. It works on the local files
 * (passwd, user_attr, group and project of the files scope) and never throws: a lookup that
 * fails counts as "not found".
 */
public class UMgrNative {

    /** The prefix that marks a locked account in the shadow password field. */
    private static final String LOCK_STRING = "*LK*";
    private static final String FILE_SCOPE = "file";

    private UMgrNative() {
    }

    /**
     * @return the prefix of a locked shadow password, "*LK*"
     */
    public static String getLockString() {
        return LOCK_STRING;
    }

    /**
     * Tells what a name is on this host.
     * @param name the user or role name
     * @return -1 when passwd has no such name, 1 when its user_attr type is role, else 0
     */
    public static int checkUserName(String name) {
        // Any failure of the passwd lookup, a missing name included, gives -1. A user_attr failure
        // below only means "not a role".
        try {
            LightUserObj luo = new LightUserObj();
            luo.setUserName(name);
            new SolarisPasswdTable(FILE_SCOPE).getPasswdRow(luo);
        } catch (Exception ex) {
            return -1;
        }
        try {
            UserAttrObj uao = new SolarisUserAttrTable(FILE_SCOPE).readUserAttr(name);
            // Only the exact, case-sensitive type "role" gives 1; any other type gives 0.
            if (uao != null && uao.getUserType().equals("role")) {
                return 1;
            }
        } catch (Exception ex) {
            // no user_attr: a normal user
        }
        return 0;
    }

    /**
     * Returns a user's default project: the project= of its user_attr row, else the project
     * "user.NAME", else "group.GROUP" of its primary group, else "default", each only where
     * the project table holds it.
     * @param user the user name
     * @return the project name, or null when none of these applies
     */
    public static String getPrimaryProject(String user) {
        try {
            UserAttrObj uao = new SolarisUserAttrTable(FILE_SCOPE).readUserAttr(user);
            // The project= value is returned as it stands. Only the fallback names below are
            // looked up in the project table.
            if (uao != null && uao.getPrimaryProject() != null) {
                return uao.getPrimaryProject();
            }
        } catch (Exception ex) {
            // no user_attr: go on with the project names
        }
        String group = null;
        try {
            FlatUserObj fuo = new FlatUserObj();
            fuo.setUserName(user);
            group = new SolarisPasswdTable(FILE_SCOPE).getPasswdRow(fuo).getPrimaryGroup();
        } catch (Exception ex) {
            // no passwd row: no group project
        }
        // The order sets the precedence. For user "jo" in group "staff" the names are the user
        // prefix plus "jo", then the group prefix plus "staff", then "default", and the first that
        // is found wins. The group slot is null when there is no passwd row.
        String[] names = {SolarisProjectTable.USER_DEF_PROJ_PREFIX + user,
                          group == null ? null : SolarisProjectTable.GROUP_DEF_PROJ_PREFIX + group,
                          "default"};
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            try {
                // Any exception, not only a missing project, moves on to the next name.
                new SolarisProjectTable(FILE_SCOPE).getProjectRow(new ProjectObj(names[i]));
                return names[i];
            } catch (Exception ex) {
                // no such project: try the next
            }
        }
        return null;
    }
}
