package com.sun.wbem.solarisprovider.usermgr.users;

import java.io.Serializable;

/**
 * Class Permissions.java, permission bits in integer format for owner, group and world.
 * Holds default values and provides set and get methods for them.
 *  
 *
 */


public class Permissions implements Serializable,  Cloneable  {

    public static final int NO_PERMISSIONS = 0;
    /**
     * Each value is an octal digit for one class: 7 is rwx and 5 is r-x. The defaults 7, 5, 5 give
     * the mode 755.
     */
    public static final int READ_ONLY = 5;
    public static final int READ_WRITE = 7;

    int owner = READ_WRITE;
    int group = READ_ONLY;
    int world = READ_ONLY;
    
    /**
     * A shallow copy is enough here because every field is a primitive int.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            return null;
        }
    }

    /**
     * This overloads Object.equals rather than overriding it. It throws NullPointerException on a
     * null argument.
     */
    public boolean equals(Permissions inObj) {
        if ((owner == inObj.getOwner()) &&
            (group == inObj.getGroup()) &&
            (world == inObj.getWorld()))
            return true;
        else
            return false;
    }


    public void setOwner(int input) {
        owner = input;
    }

    public int getOwner() {
        return owner;
    }

    public void setGroup(int input) {
        group = input;
    }

    public int getGroup() {
        return group;
    }

    public void setWorld(int input) {
        world = input;
    }

    public int getWorld() {
        return world;
    }

    /**
     * The three digits are joined with no padding, for example 7, 5, 5 gives "755". A value above
     * 7 or a negative value yields a string that is not a three-digit mode.
     */
    public String getPermissions() {
        return new StringBuffer().append(owner).append(group).append(world).toString();
    }

}
