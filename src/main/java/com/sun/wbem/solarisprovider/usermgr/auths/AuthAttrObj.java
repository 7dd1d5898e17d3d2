package com.sun.wbem.solarisprovider.usermgr.auths;

import com.sun.wbem.solarisprovider.usermgr.common.ExtAttrObj;

/**
 * This class represents authorizations in Solaris: a row of the auth_attr
 * table. Extends ExtAttrObj as these kind of objects have an attribute
 * section. The attributes are handled in the parent class.
 */
public class AuthAttrObj extends ExtAttrObj {

    /**
     * authName is fixed by the constructor; the descriptions stay null until set. The attr column
     * is kept in the parent's attrSet.
     */
    private String authName = null;
    private String shortDesc = null;
    private String longDesc = null;

    public AuthAttrObj(String authName) {
	this.authName = authName;
    }

    public String getAuthName() {
	return authName;
    }

    public String getShortDesc() {
	return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
	this.shortDesc = shortDesc;
    }

    public String getLongDesc() {
	return longDesc;
    }

    public void setLongDesc(String longDesc) {
	this.longDesc = longDesc;
    }
}
