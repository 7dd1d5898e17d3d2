/*
 * Models one execution-attribute entry: a profile name, policy, type and id held in plain fields,
 * plus key/value attributes (euid, uid, egid, gid and two privilege sets) kept in the inherited
 * attribute store and reached through getAttribute and setAttribute. toString packs the fields
 * into one DELIM-separated string, and toExecAttrObj parses such a string back into this object,
 * so the two must agree on field order. The exec_attr table code fills instances from rows and
 * reads them back when writing.
 */
package com.sun.wbem.solarisprovider.usermgr.execs;

import com.sun.wbem.solarisprovider.usermgr.common.ExtAttrObj;

import java.util.Vector;

public class ExecAttrObj extends ExtAttrObj implements Cloneable {

    private String profName                 = null;
    private String policy                   = null;
    private String type                     = null;
    private String id                       = null;
    
    public static final String SOLARIS_EUID = "euid";
    public static final String SOLARIS_UID  = "uid";
    public static final String SOLARIS_EGID = "egid";
    public static final String SOLARIS_GID  = "gid";
    public static final String SOLARIS_INHERITED_PRIVILEGE = "privs";
    public static final String SOLARIS_LIMIT_PRIVILEGE = "limitprivs";
    
    /**
     * Separator between serialized fields. The serialized form also ends with it, so a full string
     * carries five of them.
     */
    public static final String DELIM                = "@^#@";

    static {
        String[] attrs = {SOLARIS_INHERITED_PRIVILEGE, SOLARIS_LIMIT_PRIVILEGE};
        addAuthAttrMap(ExecAttrObj.class, "solaris.admin.privilege.write",
                       attrs);
    }
    
    /**
     * profName stays null here while policy, type and id start as empty strings, so toString
     * writes "null" for the profile until one is set.
     */
    public ExecAttrObj() {
        policy  = "";
        type    = "";
        id      = "";
    }
    
    
    public ExecAttrObj(String profName) {
        this.profName   = profName;
        policy          = "";
        type            = "";
        id              = "";
    }

    
    /**
     * Copies the four fields through the setters into a new object, then passes that object to the
     * superclass clone overload so the inherited part is handled there; the new object is
     * returned, not this.
     */
    public Object clone() {
        ExecAttrObj newobj = new ExecAttrObj(profName);
        newobj.setPolicy(policy);
        newobj.setType(type);
        newobj.setId(id);
    

        super.clone(newobj);

        return newobj;

    }
    
    public String getProfName() {
        return profName;
    }

    
    public void setProfName(String newProfName) {
        profName = newProfName;
    }
    
    
    public String getPolicy() {
        return policy;
    }

    
    public void setPolicy(String newPolicy) {
        policy = newPolicy;
    }

    
    public String getType() {
        return type;
    }


    public void setType(String newType) {
        type = newType;
    }

    
    public String getId() {
        return id;
    }
    
    
    public void setId(String newId) {
        id = newId;
    }
    
    
    /**
     * Returns only the first value stored under euid, or null when the key is absent or has no
     * values; getEuids returns them all. The uid, egid and gid accessors below follow the same
     * pattern.
     */
    public String getEuid()  {
        Vector v = getAttribute( SOLARIS_EUID );
        if ( v != null && v.size() > 0 ) {
            return (String)v.elementAt( 0 );
        } else {
            return null;
        }
    }
    
    
    public String[] getEuids() {
        return getAttributeArray( SOLARIS_EUID );
    }
    
    
    public void setEuid( String newEuid ) {
        setAttribute( SOLARIS_EUID, newEuid );
    }
    
    
    public void setEuid( String[] newEuid ) {
        setAttribute( SOLARIS_EUID, newEuid );
    }
    
    
    public String getUid()  {
        Vector v = getAttribute( SOLARIS_UID );
        if ( v != null && v.size() > 0 ) {
            return (String)v.elementAt( 0 );
        } else {
            return null;
        }
    }
    
    
    public String[] getUids() {
        return getAttributeArray( SOLARIS_UID );
    }
    
    
    public void setUid( String newUid ) {
        setAttribute( SOLARIS_UID, newUid );
    }
    
    
    public void setUid( String[] newUid ) {
        setAttribute( SOLARIS_UID, newUid );
    }
    
    
    public String getEgid()  {
        Vector v = getAttribute( SOLARIS_EGID );
        if ( v != null && v.size() > 0 ) {
            return (String)v.elementAt( 0 );
        } else {
            return null;
        }
    }
    
    
    public String[] getEgids() {
        return getAttributeArray( SOLARIS_EGID );
    }
    
    
    public void setEgid( String newEgid ) {
        setAttribute( SOLARIS_EGID, newEgid );
    }
    
    
    public void setEgid( String[] newEgid ) {
        setAttribute( SOLARIS_EGID, newEgid );
    }
    
    
    public String getGid()  {
        Vector v = getAttribute( SOLARIS_GID );
        if ( v != null && v.size() > 0 ) {
            return (String)v.elementAt( 0 );
        } else {
            return null;
        }
    }
    
    
    public String[] getGids() {
        return getAttributeArray( SOLARIS_GID );
    }
    
    
    public void setGid( String newGid ) {
        setAttribute( SOLARIS_GID, newGid );
    }
    
    
    public void setGid( String[] newGid ) {
        setAttribute( SOLARIS_GID, newGid );
    }
    
    
    public String toString() {
    	String retStr = "";
        retStr += profName + DELIM;
        retStr += policy + DELIM;
        retStr += type + DELIM;
        retStr += id + DELIM;

	    retStr += getAttributeString() + DELIM;

	    return retStr;

    }

    
    /**
     * Parses the toString layout into this object's own fields and returns this rather than a new
     * instance; null input returns null without changing anything.
     */
    public ExecAttrObj toExecAttrObj(String exec_attr) {
        
        if (exec_attr == null)
            return null;

        int beg_index = 0;
        // Each segment runs from just past the previous DELIM to the next one. The input must hold
        // five delimiters, because a missing one makes indexOf return -1 and substring then throws
        // StringIndexOutOfBoundsException.
        int end_index = exec_attr.indexOf(DELIM);
        String prof_str = exec_attr.substring(beg_index, end_index);

        if (prof_str == null)
            return null;

        setProfName(prof_str);

        beg_index = end_index + DELIM.length();
        end_index = exec_attr.indexOf(DELIM, beg_index);
        String policy_str = exec_attr.substring(beg_index, end_index);
        if (policy_str != null)
            setPolicy(policy_str);

        beg_index = end_index + DELIM.length();
        end_index = exec_attr.indexOf(DELIM, beg_index);
        String type_str = exec_attr.substring(beg_index, end_index);
        if (type_str != null)
            setType(type_str);
            
        beg_index = end_index + DELIM.length();
        end_index = exec_attr.indexOf(DELIM, beg_index);
        String id_str = exec_attr.substring(beg_index, end_index);
        if (id_str != null)
            setId(id_str);
        
        beg_index = end_index + DELIM.length();
        end_index = exec_attr.indexOf(DELIM, beg_index);
        String attr_str = exec_attr.substring(beg_index, end_index);
        
        if (attr_str != null) 
	    putAttributeString(attr_str);

	return this;
    }

}
