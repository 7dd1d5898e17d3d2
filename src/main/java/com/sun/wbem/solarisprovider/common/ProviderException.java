package com.sun.wbem.solarisprovider.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * ProviderException: the base of the providers' own exceptions. Each carries a message key,
 * looked up in the resource bundle that the subclass names, and the arguments that fill the
 * message in the order they are added.
 */
public abstract class ProviderException extends Exception {

    private String key;
    private Vector args = new Vector();

    /**
     * @param key the message key
     */
    public ProviderException(String key) {
        // The key also becomes the plain Throwable message, but getMessage is overridden to return
        // the filled-in text.
        super(key);
        this.key = key;
    }

    /**
     * @param key the message key
     * @param x the exception that caused this one
     */
    public ProviderException(String key, Exception x) {
        super(key, x);
        this.key = key;
    }

    /**
     * @param key the message key
     * @param args the message arguments
     */
    public ProviderException(String key, String[] args) {
        this(key);
        // A null array adds no arguments.
        for (int i = 0; args != null && i < args.length; i++) {
            addArg(args[i]);
        }
    }

    /**
     * Adds the next message argument.
     * @param arg the argument
     */
    protected void addArg(Object arg) {
        args.addElement(arg);
    }

    /**
     * Names the resource bundle that holds the message keys of the subclass.
     * @return the bundle's base name
     */
    protected abstract String getBundleName();

    /**
     * Returns the message of the key with its arguments filled in. Where the bundle or the key
     * is missing, the key itself stands for the message.
     * @return the message
     */
    public String getLocalizedMessage() {
        try {
            // Arguments fill {0}, {1}, ... in the order they were added; MessageFormat treats a
            // single quote in the bundle text as quoting, so an apostrophe is written ''.
            return MessageFormat.format(ResourceBundle.getBundle(getBundleName()).getString(key),
                                        args.toArray());
        } catch (MissingResourceException e) {
            // The arguments are dropped here; only the bare key is returned.
            return key;
        }
    }

    /**
     * Same as getLocalizedMessage.
     * @return the message
     */
    public String getMessage() {
        // Routed through getLocalizedMessage so that callers of either method get the same
        // filled-in text.
        return getLocalizedMessage();
    }
}
