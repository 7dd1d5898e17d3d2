/*
 * A ProviderException whose key names a message in this package's Exceptions resource bundle. The
 * constructors add up to three string arguments in order, so arg1 is always the first argument, or
 * they take an argument array or a cause.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.common.ProviderException;

public class PatchException extends ProviderException {
    public PatchException(String key) {
	super(key);
    }

    public PatchException(String key, String arg1) {
	super(key);
	super.addArg(arg1);
    }

    public PatchException(String key, String arg1, String arg2) {
	super(key);
	super.addArg(arg1);
	super.addArg(arg2);
    }

    public PatchException(String key, String arg1, String arg2, String arg3) {
	super(key);
	super.addArg(arg1);
	super.addArg(arg2);
	super.addArg(arg3);
    }

    public PatchException(String key, String[] args) {
	super(key, args);
    }
    

    public PatchException(String key, Exception x) {
	super(key, x);
    }

    protected String getBundleName () {
	return "com.sun.wbem.solarisprovider.patch.resources.Exceptions";
    }
	
}
