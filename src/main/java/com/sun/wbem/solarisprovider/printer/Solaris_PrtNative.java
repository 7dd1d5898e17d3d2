package com.sun.wbem.solarisprovider.printer;

/**
 * Class definition to define an interface to call native code.
 */
public class Solaris_PrtNative
{
	/**
	 * Stays false if the static load below fails. The getters then fall back to the text
	 * "unknown".
	 */
	private static boolean library_loaded = false;
	static {
		try {
			System.loadLibrary("solprov");
			library_loaded = true;
		} catch (UnsatisfiedLinkError e) { }
	}

	/**
	 * Method to get the name of the printer.
	 * @params String constructed with printer target name.
	 * @return String containing name of the printer.
	 */
	public static String getName(String printerName) {
		// getName, getInfo, getStat and getPrtStat all follow the same pattern: they call native
		// code only after a successful load.
		if (library_loaded)
			return getPrinterName(printerName);
		else
			return "unknown";
	}
	/**
	 * Method to get the information regarding to a printer.
	 * @params String constructed with printer target information.
	 * @return String containing print target information.
	 */
	public static String getInfo(String printerName, String field) {
		if (library_loaded)
			return getPrinterInfo(printerName, field);
		else
			return "unknown";
	}
	/**
	 * Method to get the state of a printer.
	 * @params String constructed with printer target state.
	 * @return String containing print target state.
	 */
	public static String getStat(String printerName) {
		if (library_loaded)
			return getStatus(printerName);
		else
			return "unknown";
	}
	/**
	 * Method to get the status of a printer.
	 * @params String constructed with printer target name.
	 * @return String containing print target status.
	 */
	public static String getPrtStat(String printerName, String dummy) {
		if (library_loaded)
			return getPrinterStatus(printerName, dummy);
		else
			return "unknown";
	}
	/**
	 * Method to get the contents of a printer queue.
	 * @params String constructed with printer target name.
	 * @return String containing printer queue information.
	 */
	public static String getQ(String arg, String jobId) {
		// Parses one job line as "jobid origin!owner size starttime...". It returns the field
		// named by arg, and any other arg returns the fixed fallback text.
		String buff = null;
		String owner = null;
		String size = null;
		String start = null;
		String jobid = null;
		String orig = null;

		// This call does not check library_loaded, so it depends on the native library being
		// present.
		buff = getJobInfo(jobId);

		StringBuffer contents = new StringBuffer(buff);
		int idx1 = buff.indexOf(' ', 0);
		contents.delete(0, idx1);
		// The line needs at least one space. Without one, idx1 is -1 and substring throws.
		jobid = buff.substring(0, idx1);

		// Removes the run of spaces between the job id and the next field.
		while (contents.charAt(0) == ' ')
			contents.delete(0, 1);
		
		buff = contents.toString();
		buff = buff.trim();
		int idx2 = buff.indexOf(' ', 0);
		contents.delete(0, idx2);
		owner = buff.substring(0, idx2);
		// The second field must contain '!' before its first space. For "7 hostA!bob 120 ..." this
		// gives orig "hostA" and owner "bob".
		idx2 = buff.indexOf('!', 0);
		orig = buff.substring(0, idx2);
		owner = buff.substring(idx2+1, buff.indexOf(' ', 0));
		
		while (contents.charAt(0) == ' ')
			contents.delete(0, 1);
		
		buff = contents.toString();
		buff = buff.trim();
		int idx3 = buff.indexOf(' ', 0);
		// The size field must be followed by a space. Everything after that space, trimmed,
		// becomes the start time.
		size = buff.substring(0, idx3);

		contents.delete(0, idx3);
		buff = contents.toString();
		start = buff.trim();

		if (arg.equals("owner"))
			return owner;
		else if (arg.equals("origination"))
			return orig;
		else if (arg.equals("size"))
			return size;
		else if (arg.equals("starttime"))
			return start;
		else
			return("No default printer defined");
	}

	/**
	 * This call also skips the library_loaded check.
	 */
	public static String getPos(String queueName, String jobId) {
		return getJobPos(queueName, jobId);
	}

    /**
	 * Method to get the name of the printer.
	 * @params String constructed with printer target name.
	 * @return String containing name of the printer.
	 */
    private static native String getPrinterName(String printerName);
    /**
	 * Method to get the status of a printer.
	 * @params String constructed with printer target name.
	 * @return String containing print target status.
	 */
    private static native String getPrinterStatus(String printerName, String dummy);
	/**
	 * Method to get the information regarding to a printer.
	 * @params String constructed with printer target information.
	 * @return String containing print target information.
	 */
   	private static native String getPrinterInfo(String printerName, String field);
	/**
	 * Method to get the state of a printer.
	 * @params String constructed with printer target state.
	 * @return String containing print target state.
	 */
      private static native String getStatus(String printerName);
	/**
	 * Method to get the contents of a printer queue.
	 * @params String constructed with printer target name.
	 * @return String containing printer queue information.
	 */
     private static native String getJobInfo(String jobId);
	/**
	 * Method to get the Job Position of a printer queue.
	 * @params String constructed with printer target name.
	 * @return String containing printer queue information.
	 */
    private static native String getJobPos(String qName, String jobId);

}
