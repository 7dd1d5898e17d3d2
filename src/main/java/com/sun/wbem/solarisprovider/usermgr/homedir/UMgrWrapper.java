package com.sun.wbem.solarisprovider.usermgr.homedir;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.solarisprovider.usermgr.common.UserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

/*
 * Contains basic user management routines that work with the O/S.  Uses And calls Exec
 * to do it's work.
 */

public class UMgrWrapper {
      // Reference to the Common ProivderUtility Tools
    ProviderUtility	provUtil = null;

	// Paths of the commands used on the home directory
    private String mvCommand 	= 	"/usr/bin/mv";
    private String chownCommand	= 	"/usr/bin/chown";
    private String chmodCommand	=	"/usr/bin/chmod";
    private String chgrpCommand	=	"/usr/bin/chgrp";
    private String cpCommand    =   "/usr/bin/cp";
    private String mkdirCommand =   "/usr/bin/mkdir";
    private String rmCommand    =   "/usr/bin/rm";

    // default source initialization directory
    private String DEFAULT_SOURCE_DIRECTORY = "/etc/skel";
    /**
     * Exact paths that deleteHomeDir refuses to remove.
     */
    private String ROOT = "/";
    private String ETC = "/etc";
    private String USR = "/usr";
    private String HOM = "/home";
    private String VAR = "/var";
    private String OPT = "/opt";
    private String TMP = "/tmp";
    private String PRC = "/proc";

    /**
     *  Constructor.
     *
     *  @param      provUtil Common provider utility tools, used for logging
     *
     */
    public UMgrWrapper(ProviderUtility provUtil) throws UserException {
            // Set up to use the ProviderUtility Tools
        this.provUtil = provUtil;

    }

 	/*
	 * Returns permissions Objects that can be used to update
	 * a user's permissions.
	 */
    public synchronized HomeDirObj getPermissions(HomeDirObj homeObj)
        throws UserException {
		// Sets and returns homeObj with owner, group and world permissions read from ls -ld,
		// defaulting to owner read-write, group read-only and world none.
		String pathname = homeObj.getPathname();
        // These defaults are returned unchanged when the directory is missing, the existence check
        // throws, or ls gives no output.
        int owner = HomeDirObj.READ_WRITE;
        int group = HomeDirObj.READ_ONLY;
        int world = HomeDirObj.NO_PERMISSIONS;

        homeObj.setOwnerPerms(owner);
        homeObj.setGroupPerms(group);
        homeObj.setWorldPerms(world);

       File localFile = new File(pathname);
       try {
	    // A missing directory is flagged so the caller modifies it on the server and forces the
	    // change.
	    if ( !localFile.exists() ) {
	        homeObj.setModifyServer(true);
	        homeObj.setForceModify(true);
	        return (homeObj);
	    }
       } catch (Exception exp) {
	return (homeObj);
       }

       /* ls -ld owner perms group perms other perms */

        // Build the command array for ls -ld ....
        String [] strEnv = { "LC_ALL=C", "LC_MESSAGES=C", "LANG=C" };
        // "--" ends option parsing so a pathname starting with '-' is read as a file operand;
        // every command here uses it the same way.
        String [] cmdInput = { "/bin/ls", "-ld", "--", pathname };
        String [] lsOutput = execOutput(cmdInput, strEnv);

        // Null means ls could not be run and empty means it printed nothing; either way the
        // defaults stand.
        if (lsOutput == null || lsOutput.length == 0) {
            AdminCommonTools.CMN_HandleOutput("ls command failed!");
            return(homeObj);
        }
        // Parses the mode string on the first line of ls -ld, e.g. "drwxr-x---": index 0 is the
        // file type, 1-3 owner, 4-6 group, 7-9 others, and each execute character is skipped. For
        // that example owner gets READ_ONLY and READ_WRITE OR'd in, group gets READ_ONLY and world
        // stays NO_PERMISSIONS.
        StringCharacterIterator it = new StringCharacterIterator(lsOutput[0]);
        owner = HomeDirObj.NO_PERMISSIONS;
        char c = it.first();
        c = it.next();
        if (c == 'r')
            owner |= HomeDirObj.READ_ONLY;
        c = it.next();
        if (c == 'w')
            owner |= HomeDirObj.READ_WRITE;
        group = HomeDirObj.NO_PERMISSIONS;
        // skip the directory execute perms
        c = it.next();
        c = it.next();
        if (c == 'r')
            group |= HomeDirObj.READ_ONLY;
        c = it.next();
        if (c == 'w')
            group |= HomeDirObj.READ_WRITE;
        world = HomeDirObj.NO_PERMISSIONS;
        c = it.next();
        c = it.next();
        if (c == 'r')
            world |= HomeDirObj.READ_ONLY;
        c = it.next();
        if (c == 'w')
            world |= HomeDirObj.READ_WRITE;

        homeObj.setOwnerPerms(owner);
        homeObj.setGroupPerms(group);
        homeObj.setWorldPerms(world);
	return (homeObj);
    }

   	/*
	 * Delete the users home directory.
	 */
    public synchronized void deleteHomeDir(String pathName) throws UserException {
	String msg = null;
        String nPath = null;
        nPath = pathName.trim();
         // An empty path, or one holding a space, '.' or '*', is refused, so any path with a dot
         // cannot be deleted here. A null pathName fails earlier at trim.
         boolean pathOK = isStringOK(nPath);
        if (!pathOK) {
            msg = provUtil.writeLog(2,
                        "LM_2047",
                        "LM_2307",
                        nPath,
                        null,
                        null,
                        null);
            throw new UserException (msg);
        }
        // DO NOT ALLOW TO DELETE ANY OF THESE PATHS
        String checkPath = new File(nPath).getPath();
        if (checkPath.equals(ROOT) ||
            checkPath.equals(ETC) ||
            checkPath.equals(USR) ||
            checkPath.equals(HOM) ||
            checkPath.equals(VAR) ||
            checkPath.equals(OPT) ||
            checkPath.equals(TMP) ||
            checkPath.equals(PRC)) {
            msg = provUtil.writeLog(2,
                        "LM_2047",
                        "LM_2232",
                        nPath,
                        null,
                        null,
                        null);
            throw new UserException(msg);
        }

        // -r removes the directory tree recursively.
        String[] cmd = { rmCommand, "-r", "--", nPath };

        Runtime rt = Runtime.getRuntime();

       try {
            Process proc=rt.exec(cmd);
            // Output is not read, so both pipes are closed before waiting.
            proc.getInputStream().close();
            proc.getErrorStream().close();

  	    proc.waitFor();

        } catch (Exception exp) {
            msg = provUtil.writeLog(2,
                        "LM_2047",
                        "LM_2307",
                        nPath,
                        null,
                        null,
                        null);
            throw new UserException(msg);
        }

        provUtil.writeLog(0,
                        "LM_2044",
                        "LM_2304",
                        nPath,
                        null,
                        null,
                        null);

        return;
    }

   /*
	Create the users home directory populating it will all the necessary
	sub-directories and files.
    */
    public synchronized void createHomeDir(HomeDirObj
        homeObj) throws UserException {
      String pathname = "";
      // With a null homeObj the pathname stays empty; performCreateHomeDir then throws and the
      // failure is reported as LM_2308.
      String userName = (homeObj != null) ? homeObj.getUserName() : null;

      if (homeObj != null)
          pathname = homeObj.getPathname();

      String msg = null;
      File homeDir = null;

      try {
         homeDir = new File(pathname);
      } catch (Exception ex) {
         msg = provUtil.writeLog(2,
                "LM_2043",
                "LM_2220",
                ex.getLocalizedMessage(),
                null,
                null,
                null);
         throw new UserException (msg);
      }
      // An existing path is never overwritten; the caller gets a UserException naming the user and
      // server.
      if (homeDir.exists()) {
        msg = provUtil.writeLog(2,
                        "LM_2043",
                        "LM_2064",
                        pathname,
                        userName,
		        homeObj.getServer(),
                        null);
        throw new UserException(msg);
      }

     try {
           performCreateHomeDir(homeObj);
       } catch (Exception ex) {
          /**
           * if error conditions set error msg
           */
        msg = provUtil.writeLog(2,
                        "LM_2043",
                        "LM_2308",
                        pathname,
                        null,
                        null,
                        null);
        throw new UserException (msg);
       }
       provUtil.writeLog(0,
                        "LM_2045",
                        "LM_2076",
                         userName,
                         pathname,
                         null,
                         null);
       return;
    }

	public void modifyHomeDir(HomeDirObj newHomeObj, String inPath)
        throws UserException {

      	String msg = null;
        if (newHomeObj == null) {
       		msg = provUtil.writeLog(2,
                	"LM_2005",
                	"LM_2221",
	                null,
			null,
                	null,
			null);
        	    throw new UserException(msg);

        }

        String userName = newHomeObj.getUserName();
	String newPath = inPath;
	String oldPath = newHomeObj.getPathname();

	if (newPath == null)
	    newPath = "";

	if (newPath.trim().length() == 0)
	    newPath = oldPath;

	// A null or blank inPath has already been mapped to oldPath, so this branch also covers "no
	// new path given". An existing directory falls through to the chmod unchanged.
	if (newPath.equals(oldPath) ) {
	     /* The path is the same as the old. Check to see if the home
	     ** directory already exist.
	     */
	    File oldDir = new File(oldPath);
	    if (!oldDir.exists() ) { // create the user home directory
			/*
			 * user didn't have a home directory but may have
			 * a file system associated with them.
			 */
		try {
			performCreateHomeDir(newHomeObj);
			msg = provUtil.writeLog(0,
				"LM_2004",
				"LM_2076",
			        userName,
				newPath,
				null,
				null);
			// Returns before the chmod below, since performCreateHomeDir has already set the mode.
			return; // success
		} catch (Exception ex) {
			msg = provUtil.writeLog(2,
                		"LM_2005",
                		"LM_2221",
		                null,
				null,
                		null,
				null);
       		    throw new UserException(msg);

		}
	   } // end if (!oldDir.exists() )
     } else {

	    String[] cmd = null;
	    File newDir = new File(newPath);
	    if (newDir.exists() ) {
	       	msg = provUtil.writeLog(2,
            		"LM_2005",
            		"LM_2065",
            		newPath,
            		userName,
	       	        newHomeObj.getServer(),
			null);
	          throw new UserException(msg);
	    }


	    // create the directory where we're going to move it
		/*
		 * need to back parse the path and create whole path minus the last piece
		 * of the path any other part of the path that doesn't exists; so it can
		 * be moved.
		 */
	    int index = newPath.lastIndexOf("/");
	    String parentPath = null;
		if (index == -1 ) {
		  	   msg = provUtil.writeLog(2,
                    		"LM_2005",
                                "LM_2313",
                                newPath,
                                null,
                                null,
                                null);
			       throw new UserException(msg);
		} else {
		    parentPath = newPath.substring(0,index);
		    File parentDir = new File(parentPath);
		    if (!parentDir.exists() ) {
	    	    // -p creates any missing ancestors, and -m 750 applies to parentPath itself.
	    	    cmd = new String[] { mkdirCommand, "-m", "750", "-p", "--", parentPath };
            	    Runtime rt = Runtime.getRuntime();

            	    try {
		    	   Process proc=rt.exec(cmd);
		    	   proc.getInputStream().close();
		    	   proc.getErrorStream().close();
		           proc.waitFor();


            	   } catch (Exception exp) {
            	    	msg = provUtil.writeLog(2,
            	    		"LM_2005",
            	    		"LM_2221",
            	    		null,
				null,
            	    		null,
				null);
            	              throw new UserException(msg);

            	   }
		    } // end if ( !parentDir.exists() )
		} // end else
		/* move old path to new path; new path is guranted not to
		** exists.
		*/
	    	cmd = new String[] { mvCommand, "--", oldPath, newPath };

            	Runtime rt = Runtime.getRuntime();
            	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();
		    // A nonzero mv status is turned into an exception so it is reported like a failed
		    // launch.
		    if (proc.waitFor() != 0) {
		        throw new Exception(mvCommand);
		    }
            	} catch (Exception exp) {
            	       msg = provUtil.writeLog(2,
            	    		"LM_2005",
                                "LM_2221",
            	    		null,
				null,
            	    		null,
				null);
            	              throw new UserException(msg);

            	}
	 }

	// now set the permissions
        String perms = newHomeObj.getOwnerPerms() +
                newHomeObj.getGroupPerms() +
                        newHomeObj.getWorldPerms();
       	// Runs on newPath after a move, or on the unchanged existing directory.
       	String[] cmd = { chmodCommand, "--", perms, newPath };
       	Runtime rt = Runtime.getRuntime();

       	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

		    proc.waitFor();

        } catch (Exception exp) {
	    msg = provUtil.writeLog(2,
                    "LM_2005",
                    "LM_2309",
                    newPath,
                    null,
	    	    null,
		    null);
	         throw new UserException(msg);

	}


	// write a log saying the home directory has been modified
	msg = provUtil.writeLog(0,
		"LM_2004",
		"LM_2080",
		userName,
		newPath,
		null,
		null);

      	return;

    }

    /**
     *  Method to create Home Dir
     *
     *  @param      <code>HomeDirObj</code> Home Object that contains
     *                                      home config info.
     *  @throws     <code>SolServerException</code> if the home directory
     *                                      could not be set up.
     */
    private void performCreateHomeDir(
                    HomeDirObj homeObj
                                        )
      throws SolServerException, UserException {
        /**
         * If we don't have something to do, complain
         */
        if(homeObj == null){
            throw new SolServerException("?????");
        }
        // Create the home Directory and assign ownership
        String ownerUID  = homeObj.getUID();
        String pathname = homeObj.getPathname();
        String perms = homeObj.getOwnerPerms() +
                homeObj.getGroupPerms() +
                        homeObj.getWorldPerms();

	// The users primary group
        String primaryGroup  = homeObj.getPrimaryGroup();

        // -p also creates missing parent directories; the final mode is set by the chmod further
        // down.
        String[] cmd = { mkdirCommand, "-m", "750", "-p", "--", pathname };
        Runtime rt = Runtime.getRuntime();

        try {
            Process proc=rt.exec(cmd);
            proc.getInputStream().close();
            proc.getErrorStream().close();

  	    proc.waitFor();

        } catch (Exception exp) {
            AdminCommonTools.CMN_Trace1("Exec'ing mkdir failed");
            exp.printStackTrace();
            throw new SolServerException("?????");
        }

        // Copy in the Initial Admin Files (default /etc/skel)
		String initialDir = null;
		// A null or blank init file path falls back to /etc/skel.
		if (homeObj.getInitFilePath() == null || homeObj.getInitFilePath().trim().length() == 0)
			initialDir= new String(DEFAULT_SOURCE_DIRECTORY);
		else
			initialDir = new String(homeObj.getInitFilePath());

		// Appending "/." makes cp -r copy the contents of the skeleton directory, dot files
		// included, into the existing home directory rather than into a subdirectory named after
		// it; "/etc/skel" and "/etc/skel/" both become "/etc/skel/.".
		if (initialDir.endsWith("/"))
		    initialDir = initialDir.concat(".");
		else
		    initialDir = initialDir.concat("/.");

      	// -p keeps the copied files' modes and times; ownership is handed to the user by the chown
      	// below.
      	cmd = new String[] { cpCommand, "-r", "-p", "--", initialDir,
						pathname };

	try {
	    String [] cpOutput = execOutput(cmd, null);

	    for (int i=0; i < cpOutput.length; i++) {
		    if (cpOutput[i] != null) {
		        AdminCommonTools.CMN_Trace1("cpOutput is " + cpOutput[i]);
		    }
	    }
	} catch (Exception exp) {
	    AdminCommonTools.CMN_Trace1("Exec'ing cp failed");
	    throw new SolServerException("?????");
	}

        // Skeleton files named local.login, local.profile and local.cshrc are renamed to their
        // dot-file names once copied.
        cmd = new String[] { mvCommand, "--", pathname + "/"
                + "local.login", pathname + "/"
				+ ".login" };

	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

		    proc.waitFor();
	} catch (Exception exp) {
		throw new SolServerException("?????");
	}



        cmd = new String[] { mvCommand, "--", pathname
				+ "/" + "local.profile",
                        	pathname + "/"
                                + ".profile" };

	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

		   proc.waitFor();
		} catch (Exception exp) {
				throw new SolServerException("?????");
	}

        cmd = new String[] { mvCommand, "--", pathname
				+ "/" + "local.cshrc",
        	                pathname + "/"
                        	+ ".cshrc" };

	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

	   } catch (Exception exp) {
		throw new SolServerException("?????");
	}


	// now we do a chmod on the users home directory with the permissions
       	cmd = new String[] { chmodCommand, "--", perms, pathname };

       	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

		    proc.waitFor();

       	} catch (Exception exp) {
		AdminCommonTools.CMN_Trace1("exec'ing chmod failed");
		throw new SolServerException("?????");
	}

	// now we do a chown of the home directory so the user can access it.
       	cmd = new String[] { chownCommand, "-fR", "--", ownerUID,
                            pathname };

       	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

		    proc.waitFor();

       	} catch (Exception exp) {
		AdminCommonTools.CMN_Trace1("exec'ing chown failed");
		throw new SolServerException("?????");
	}

	// chgrp the home directory to the primary group the user belongs to
       	cmd = new String[] { chgrpCommand, "-fR", "--", primaryGroup,
                            pathname };
	try {
		    Process proc=rt.exec(cmd);
		    proc.getInputStream().close();
		    proc.getErrorStream().close();

		    proc.waitFor();

       	} catch (Exception exp) {
		AdminCommonTools.CMN_Trace1("exec'ing chown failed");
		throw new SolServerException("?????");
	}

       	return;
    }

    /**
     *  Method to check path strings for unsafe characters
     *
     *  @param      <code>String</code> String to be checked.
     *
     *  @return                         false if the string is empty or
     *                                  contains a space, '.' or '*'.
     */
    private boolean isStringOK(String test){

        /**
         * local fields
         */
        boolean result = true;
        int i = 0, length = 0;

        /**
         * Do the work
         */
        if((length=test.length()) < 1){
            result = false;
        }

        for(i=0; i<length; i++){
            if (
                (test.charAt(i) == ' ') ||
                (test.charAt(i) == '.') ||
                (test.charAt(i) == '*')
            ){
                result = false;
                break;
            }
        }

        return(result);
    }

    /**
     *  Runs a command given as an argument array and returns its output lines.
     *
     *  @return     the output lines, or null if the command could not be run.
     */
    private String[] execOutput(String[] cmd, String[] env) {
        try {
            // With a null env the child inherits this process's environment.
            Process proc = Runtime.getRuntime().exec(cmd, env);
            // Standard error is discarded; only standard output is collected.
            proc.getErrorStream().close();
            BufferedReader in = new BufferedReader(
                new InputStreamReader(proc.getInputStream()));
            ArrayList lines = new ArrayList();
            String line;
            // All output is read before waitFor so a child that fills the pipe cannot block while
            // this thread waits for it to exit.
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            in.close();
            proc.waitFor();
            // Null comes back only when an exception is thrown; a command that runs but prints
            // nothing gives an empty array.
            return (String[]) lines.toArray(new String[lines.size()]);
        } catch (Exception exp) {
            return null;
        }
    }

}
