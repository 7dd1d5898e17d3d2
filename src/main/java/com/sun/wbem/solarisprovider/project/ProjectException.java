/*
 * Exception for the project provider classes, built from a message key plus up to three arguments
 * and an optional cause, all passed on to ProviderException.
 */
package com.sun.wbem.solarisprovider.project;

import com.sun.wbem.solarisprovider.common.ProviderException;

/** 
  * ProjectException: Exceptions for all solaris project specific classes.
  */
public class ProjectException extends ProviderException 
{
	public ProjectException(String key) {
		super(key);
	}
  
  /**
   * Arguments are added in the order given, after the key is set.
   */
  public ProjectException(String key, Object arg1) {
    super(key);
	super.addArg(arg1);
  }

  public ProjectException(String key, Object arg1, Object arg2) {
    super(key);
	super.addArg(arg1);
	super.addArg(arg2);
  }

  public ProjectException(String key, Object arg1, Object arg2, Object arg3) {
    super(key);
	super.addArg(arg1);
	super.addArg(arg2);
	super.addArg(arg3);
  }

  public ProjectException(String key, Exception x) {
    super(key, x);
  }

  public ProjectException(String key, Object arg1, Exception x) {
    super(key, x);
	super.addArg(arg1);
  }

  public ProjectException(String key, Object arg1, Object arg2, Exception x) {
    super(key, x);
	super.addArg(arg1);
	super.addArg(arg2);
  }

  public ProjectException(String key, Object arg1, Object arg2, Object arg3, Exception x) {
    super(key, x);
	super.addArg(arg1);
	super.addArg(arg2);
	super.addArg(arg3);
  }

  /**
   * Returns the fully qualified base name of the project package's Exceptions resource bundle, the
   * bundle tied to keys such as EXM_PRJ24 and EXM_PRJ28.
   */
  protected String getBundleName() {
   return "com.sun.wbem.solarisprovider.project.resources.Exceptions";
  }
}
