/*
 * Carries one boolean failure flag per subsystem touched by a multi-part user operation, plus the
 * exception behind the mailbox, home directory and PDC failures, so a caller can tell which parts
 * failed while the rest succeeded. All flags start false and the exceptions start null. The
 * setters overwrite values with no link between a flag and its exception. Being Serializable, it
 * can be serialized along with its stored exceptions, since Throwable is Serializable.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import java.io.Serializable;

/**
 * 
 * The PartialSuccessObject is a simple object that is used to return flags
 * about return values from a multi subsystem operations
 *  
 */
public class PartialSuccessObject implements Serializable {
    private boolean shadowFailed;
    private boolean groupFailed;
    private boolean autohomeFailed;
    private boolean userattrFailed;
    private boolean aliasFailed;
    private boolean mailboxFailed;
    private boolean projectFailed;
    /**
     * Set independently of mailboxFailed, so a failed flag may have no exception stored; check for
     * null before using it.
     */
    private Exception mailboxException=null;
    private boolean homedirFailed;
    private Exception homedirException=null;
    private boolean pdcFailed;
    private Exception pdcException=null;
    
    /**
     * Resets every flag to false, the same as Java's default; the exception fields keep their null
     * initializers.
     */
    public PartialSuccessObject() {
    	shadowFailed = false;
        groupFailed = false;
        autohomeFailed = false;
        aliasFailed = false;
        userattrFailed = false;
        homedirFailed = false;
        mailboxFailed = false;
        projectFailed = false;
        pdcFailed = false;
    }

    public void setShadowFailed(boolean input) {
        shadowFailed = input;
    }

    public boolean getShadowFailed() {
        return shadowFailed;
    }

    public void setGroupFailed(boolean input) {
        groupFailed = input;
    }

    public boolean getGroupFailed() {
        return groupFailed;
    }

    public void setAutohomeFailed(boolean input) {
        autohomeFailed = input;
    }

    public boolean getAutohomeFailed() {
        return autohomeFailed;
    }

    public void setUserattrFailed(boolean input) {
        userattrFailed = input;
    }

    public boolean getUserattrFailed() {
        return userattrFailed;
    }

    public void setAliasFailed(boolean input) {
        aliasFailed = input;
    }

    public boolean getAliasFailed() {
        return aliasFailed;
    }

    public void setProjectFailed(boolean input) {
        projectFailed = input;
    }

    public boolean getProjectFailed() {
        return projectFailed;
    }

    public void setMailboxFailed(boolean input) {
        mailboxFailed = input;
    }

    public boolean getMailboxFailed() {
        return mailboxFailed;
    }

    public void setMailboxException(Exception input) {
    	mailboxException = input;
    }

    public Exception getMailboxException() {
        return mailboxException;
    }

    public void setHomedirFailed(boolean input) {
        homedirFailed = input;
    }

    public boolean getHomedirFailed() {
        return homedirFailed;
    }

    public void setHomedirException(Exception input) {
    	homedirException = input;
    }

    public Exception getHomedirException() {
        return homedirException;
    }

    /**
     * Each flag setter only overwrites its own flag, so clearing a failure does not clear the
     * matching exception.
     */
    public void setPdcFailed(boolean input) {
        pdcFailed = input;
    }

    public boolean getPdcFailed() {
        return pdcFailed;
    }

    public void setPdcException(Exception input) {
    	pdcException = input;
    }

    public Exception getPdcException() {
        return pdcException;
    }
}
