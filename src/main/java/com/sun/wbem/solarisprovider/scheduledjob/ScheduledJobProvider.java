package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.solarisprovider.common.ProviderFilter;
import com.sun.wbem.utility.log.LogUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.CIMSecurityException;
import javax.wbem.provider.InstanceProvider;

/**
 * The provider of Solaris_ScheduledJob_Cron: one instance per crontab entry, named by its
 * owner and its name (the entry's comment, or a job_ name made from its fields). It joins the
 * crontab, cron log and cron utility helpers of this package, which report through it.
 */
public class ScheduledJobProvider implements InstanceProvider {

    private static final String CLASS_NAME = "Solaris_ScheduledJob_Cron";
    private static final String PROVIDER_NAME = "ScheduledJob";
    private static final String BUNDLE =
        "com.sun.wbem.solarisprovider.scheduledjob.resources.Messages";

    private static final String OWNER = "Owner";
    private static final String NAME = "Name";
    private static final String COMMAND = "Command";
    private static final String MINUTES = "Minutes";
    private static final String HOURS = "Hours";
    private static final String DAYS_OF_THE_WEEK = "DaysOfTheWeek";
    private static final String DAYS_OF_THE_MONTH = "DaysOfTheMonth";
    private static final String MONTHS = "Months";
    private static final String JOB_STATUS = "JobStatus";

    private LogUtil logUtil = null;
    private Crontab crontab = null;

    /**
     * Loads the crontab table definitions.
     * @param cimomhandle the object manager's handle
     * @exception CIMException when the crontab table cannot be set up
     */
    public void initialize(CIMOMHandle cimomhandle) throws CIMException {
        logUtil = LogUtil.getInstance(cimomhandle);
        // The helpers report through this provider, so logUtil is set before the crontab is built.
        crontab = new Crontab(this);
        crontab.initialize();
    }

    /** Nothing to release. */
    public void cleanup() throws CIMException {
    }

    /**
     * Returns the names of all crontab entries of all users.
     * @param op the class path
     * @param cc the class
     * @return the names, keys Owner and Name
     * @exception CIMException when a crontab cannot be read
     */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
        throws CIMException {
        CrontabEntries entries = crontab.getAllEntries(true);
        // When there are no entries, an empty array is returned rather than null.
        int n = (entries == null) ? 0 : entries.getNumberOfEntries();
        CIMObjectPath[] names = new CIMObjectPath[n];
        // CrontabEntries counts from 1; the returned array counts from 0.
        for (int i = 1; i <= n; i++) {
            names[i - 1] = path(op, entries.getOwner(i), entries.getName(i));
        }
        return names;
    }

    /**
     * Returns all crontab entries of all users, each with its status from the cron log.
     * @param op the class path
     * @param localOnly unused
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @param cc the class
     * @return the instances
     * @exception CIMException when a crontab cannot be read
     */
    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly,
                                            boolean includeQualifiers,
                                            boolean includeClassOrigin, String[] propertyList,
                                            CIMClass cc) throws CIMException {
        CrontabEntries entries = crontab.getAllEntries(false);
        int n = (entries == null) ? 0 : entries.getNumberOfEntries();
        CIMInstance[] instances = new CIMInstance[n];
        for (int i = 1; i <= n; i++) {
            // Each instance is trimmed to the requested properties only after it has been built in
            // full.
            instances[i - 1] = instance(entries, i).filterProperties(propertyList,
                includeQualifiers, includeClassOrigin);
        }
        return instances;
    }

    /**
     * Returns one crontab entry with its status from the cron log.
     * @param op the instance name, keys Owner and Name
     * @param localOnly unused
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @param cc the class
     * @return the instance
     * @exception CIMException CIM_ERR_NOT_FOUND when the owner has no such entry
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeQualifiers, boolean includeClassOrigin,
                                   String[] propertyList, CIMClass cc) throws CIMException {
        // entry(op) holds exactly one entry, at index 1.
        return instance(entry(op), 1).filterProperties(propertyList, includeQualifiers,
                                                       includeClassOrigin);
    }

    /**
     * Adds an entry to its owner's crontab. The schedule fields left out or empty mean every
     * value ("*"); without a Name, or with a job_ one, the entry is named job_ and a checksum of
     * its fields.
     * @param op the class path
     * @param ci the new entry: Owner and Command, then Name, Minutes, Hours, DaysOfTheWeek,
     * DaysOfTheMonth and Months
     * @return the name of the new instance
     * @exception CIMException when Command is missing or empty, the owner is not a user or may
     * not use cron, or the owner has an entry of that name
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
        String owner = (String) value(ci, OWNER, null);
        // A missing Command falls back to "", so a missing Command and an empty one are both
        // refused.
        if (owner == null || "".equals(value(ci, COMMAND, ""))) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, OWNER, COMMAND);
        }
        // Cron access is checked before the crontab is read or written.
        checkAccess(owner);
        CrontabEntries entry = entry(owner, ci, null);
        if (NameFilter.isGeneratedName(entry.getName(1))) {
            entry.setName(1, ""); // stored without a comment: named by its checksum
        }
        // Names are unique per owner: a second entry of the same name is refused rather than
        // replacing the first.
        if (crontab.getEntryByName(owner, entry.getName(1)) != null) {
            throw new CIMException(CIMException.CIM_ERR_ALREADY_EXISTS, entry.getName(1));
        }
        crontab.addEntry(entry);
        return path(op, owner, entry.getName(1));
    }

    /**
     * Changes an entry of an owner's crontab. A property left out or NULL keeps its value.
     * @param op the instance name, keys Owner and Name
     * @param ci the new values
     * @exception CIMException when there is no such entry or the owner may not use cron
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
        CrontabEntries old = entry(op);
        // The owner is taken from the stored entry, which entry(op) has already matched to the
        // Owner key.
        String owner = old.getOwner(1);
        checkAccess(owner);
        // The entry is found by its old name; a new Name in ci renames it.
        crontab.modifyEntry(owner, key(op, NAME), entry(owner, ci, old));
    }

    /**
     * Removes an entry from its owner's crontab.
     * @param op the instance name, keys Owner and Name
     * @exception CIMException when there is no such entry or the owner may not use cron
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException {
        String owner = key(op, OWNER);
        // Access is checked before the entry is looked up, so a refused owner gets ACCESS_DENIED
        // even when the entry does not exist.
        checkAccess(owner);
        // Called only for its CIM_ERR_NOT_FOUND on a missing entry; the result is not used.
        entry(op);
        crontab.deleteEntry(owner, key(op, NAME));
    }

    /**
     * Runs a WQL query over all entries.
     * @param op the class path
     * @param query the query, e.g. SELECT * FROM Solaris_ScheduledJob_Cron WHERE Command = 'x'
     * @param ql the query language, WQL
     * @param cc the class
     * @return the entries the query selects
     * @exception CIMException CIM_ERR_INVALID_QUERY when the text is not a query
     */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
        throws CIMException {
        // The query is parsed first, so a bad query fails before any crontab is read.
        ProviderFilter filter = new ProviderFilter(cc, query);
        // All properties are fetched so that the WHERE clause can test any of them; project then
        // trims each one.
        CIMInstance[] all = enumerateInstances(op, false, false, false, null, cc);
        Vector result = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (filter.apply(all[i])) {
                result.addElement(filter.project(all[i]));
            }
        }
        return (CIMInstance[]) result.toArray(new CIMInstance[result.size()]);
    }

    /**
     * Returns the text of a message: from this provider's messages, else from the log's.
     * @param key the message id
     * @return the text
     */
    public String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            // A key missing from this provider's bundle is looked up among the log's messages.
            return logUtil.getMessage(key);
        }
    }

    /**
     * Logs an error and throws it.
     * @param summaryKey the id of the summary message
     * @param detailKey the id of the detail message
     * @param args the message arguments
     * @exception CIMException CIM_ERR_FAILED with the detail message, always
     */
    public void logErrorAndThrow(String summaryKey, String detailKey, String... args)
        throws CIMException {
        // This never returns normally; the error is logged at level 2 and its detail text becomes
        // the exception's message.
        throw new CIMException(CIMException.CIM_ERR_FAILED, logUtil.writeLog(PROVIDER_NAME,
            summaryKey, detailKey, args, "Error", false, 0, 2));
    }

    /**
     * Logs a warning.
     * @param summaryKey the id of the summary message
     * @param detailKey the id of the detail message
     * @param args the message arguments
     */
    public void logWarning(String summaryKey, String detailKey, String... args) {
        // The warning is logged at level 1 and nothing is thrown.
        logUtil.writeLog(PROVIDER_NAME, summaryKey, detailKey, args, "Warning", false, 0, 1);
    }

    /**
     * Refuses an owner whom cron.allow leaves out, or, where there is no cron.allow, whom
     * cron.deny names.
     */
    private void checkAccess(String owner) throws CIMException {
        int allowed = CronUtility.withinFile(this, owner, CronUtility.ALLOW_FILENAME);
        // Being in cron.allow is enough. Any other answer for cron.allow refuses the owner, unless
        // that file does not exist; then the owner is refused only when cron.deny names them.
        if (allowed != CronUtility.USER_IN_FILE && (allowed != CronUtility.FILE_DOES_NOT_EXIST
            || CronUtility.withinFile(this, owner, CronUtility.DENY_FILENAME)
               == CronUtility.USER_IN_FILE)) {
            throw new CIMSecurityException(CIMSecurityException.CIM_ERR_ACCESS_DENIED, owner);
        }
    }

    /** The entry an instance name names; CIM_ERR_NOT_FOUND when there is none. */
    private CrontabEntries entry(CIMObjectPath op) throws CIMException {
        CrontabEntries entry = crontab.getEntryByName(key(op, OWNER), key(op, NAME));
        if (entry == null) {
            throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
        }
        return entry;
    }

    /** An entry of an owner from an instance's values, else from an old entry's. */
    private CrontabEntries entry(String owner, CIMInstance ci, CrontabEntries old) {
        boolean keep = old != null;
        CrontabEntries entry = new CrontabEntries(1);
        // setEntry takes hours before minutes. For a new entry, the missing fields are: Name "",
        // Command null, and each schedule field an empty Vector, which stands for every value.
        entry.setEntry(1, owner, (String) value(ci, NAME, keep ? old.getName(1) : ""),
            (String) value(ci, COMMAND, keep ? old.getCommand(1) : null),
            (Vector) value(ci, HOURS, keep ? old.getHoursAsVector(1) : new Vector()),
            (Vector) value(ci, MINUTES, keep ? old.getMinutesAsVector(1) : new Vector()),
            (Vector) value(ci, DAYS_OF_THE_WEEK,
                           keep ? old.getDaysOfTheWeekAsVector(1) : new Vector()),
            (Vector) value(ci, DAYS_OF_THE_MONTH,
                           keep ? old.getDaysOfTheMonthAsVector(1) : new Vector()),
            (Vector) value(ci, MONTHS, keep ? old.getMonthsAsVector(1) : new Vector()));
        return entry;
    }

    /** The value of a property, or the default where it is missing or NULL. */
    private static Object value(CIMInstance ci, String name, Object dflt) {
        CIMProperty p = (ci == null) ? null : ci.getProperty(name);
        // Both a missing property and a NULL value give the default; an empty string is not NULL
        // and is kept.
        if (p == null || p.getValue() == null || p.getValue().getValue() == null) {
            return dflt;
        }
        return p.getValue().getValue();
    }

    /** The text of a key of an instance name; CIM_ERR_INVALID_PARAMETER when missing. */
    private static String key(CIMObjectPath op, String name) throws CIMException {
        // Key names match in any case; the first matching key with a value wins, and its text is
        // taken from toString.
        for (int i = 0; i < op.getKeys().size(); i++) {
            CIMProperty p = (CIMProperty) op.getKeys().elementAt(i);
            if (p.getName().equalsIgnoreCase(name) && p.getValue() != null
                && p.getValue().getValue() != null) {
                return p.getValue().getValue().toString();
            }
        }
        throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, name);
    }

    private static CIMObjectPath path(CIMObjectPath op, String owner, String name) {
        // The name keeps only the request's namespace and the two keys Owner and Name.
        CIMObjectPath path = new CIMObjectPath(CLASS_NAME, op.getNameSpace());
        path.addKey(OWNER, new CIMValue(owner));
        path.addKey(NAME, new CIMValue(name));
        return path;
    }

    private static CIMInstance instance(CrontabEntries entries, int i) {
        CIMInstance ci = new CIMInstance(CLASS_NAME);
        ci.setProperty(OWNER, new CIMValue(entries.getOwner(i)));
        ci.setProperty(NAME, new CIMValue(entries.getName(i)));
        ci.setProperty(COMMAND, new CIMValue(entries.getCommand(i)));
        // The schedule fields go out as uint16 arrays, in the order the class lists them.
        ci.setProperty(MINUTES, uint16s(entries.getMinutesAsVector(i)));
        ci.setProperty(HOURS, uint16s(entries.getHoursAsVector(i)));
        ci.setProperty(DAYS_OF_THE_WEEK, uint16s(entries.getDaysOfTheWeekAsVector(i)));
        ci.setProperty(DAYS_OF_THE_MONTH, uint16s(entries.getDaysOfTheMonthAsVector(i)));
        ci.setProperty(MONTHS, uint16s(entries.getMonthsAsVector(i)));
        ci.setProperty(JOB_STATUS, new CIMValue(entries.getJobStatus(i)));
        return ci;
    }

    private static CIMValue uint16s(Vector v) {
        return new CIMValue(v, new CIMDataType(CIMDataType.UINT16_ARRAY));
    }
}
