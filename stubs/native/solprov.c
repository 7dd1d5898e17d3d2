/*
 * Stand-in for the native library solprov that the providers load with
 * System.loadLibrary("solprov"), written for this project. Each function serves a native
 * method the Java code declares, from this Linux machine's own sources where one exists,
 * else as a plain stand-in for the Solaris facility.
 */
#include <jni.h>
#include <string.h>

/*
 * ProjCommon: resource controls. Linux has no resource controls; this is the table of the
 * Solaris resource controls with their global flags, as rctladm(1M) lists them.
 */
#define RCTL_DENY_ALWAYS  0x01
#define RCTL_DENY_NEVER   0x02
#define RCTL_SIGNAL_NEVER 0x04
#define RCTL_NO_BASIC     0x08
#define RCTL_LOWERABLE    0x10
#define RCTL_COUNT        0x20
#define RCTL_BYTES        0x40
#define RCTL_SECONDS      0x80

static const struct rctl {
	const char *name;
	int flags;
} rctl_table[] = {
	{ "process.max-address-space", RCTL_LOWERABLE | RCTL_DENY_ALWAYS | RCTL_SIGNAL_NEVER | RCTL_BYTES },
	{ "process.max-core-size", RCTL_LOWERABLE | RCTL_DENY_ALWAYS | RCTL_SIGNAL_NEVER | RCTL_BYTES },
	{ "process.max-cpu-time", RCTL_LOWERABLE | RCTL_DENY_NEVER | RCTL_SECONDS },
	{ "process.max-data-size", RCTL_LOWERABLE | RCTL_DENY_ALWAYS | RCTL_SIGNAL_NEVER | RCTL_BYTES },
	{ "process.max-file-descriptor", RCTL_LOWERABLE | RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "process.max-file-size", RCTL_LOWERABLE | RCTL_DENY_ALWAYS | RCTL_BYTES },
	{ "process.max-msg-messages", RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "process.max-msg-qbytes", RCTL_DENY_ALWAYS | RCTL_BYTES },
	{ "process.max-sem-nsems", RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "process.max-sem-ops", RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "process.max-stack-size", RCTL_LOWERABLE | RCTL_DENY_ALWAYS | RCTL_SIGNAL_NEVER | RCTL_BYTES },
	{ "project.cpu-shares", RCTL_NO_BASIC | RCTL_DENY_NEVER | RCTL_SIGNAL_NEVER | RCTL_COUNT },
	{ "project.max-lwps", RCTL_NO_BASIC | RCTL_COUNT },
	{ "project.max-msg-ids", RCTL_NO_BASIC | RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "project.max-sem-ids", RCTL_NO_BASIC | RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "project.max-shm-ids", RCTL_NO_BASIC | RCTL_DENY_ALWAYS | RCTL_COUNT },
	{ "project.max-shm-memory", RCTL_NO_BASIC | RCTL_DENY_ALWAYS | RCTL_BYTES },
	{ "project.max-tasks", RCTL_NO_BASIC | RCTL_COUNT },
	{ "task.max-cpu-time", RCTL_NO_BASIC | RCTL_DENY_NEVER | RCTL_SECONDS },
	{ "task.max-lwps", RCTL_COUNT },
};

#define RCTL_COUNT_OF (sizeof (rctl_table) / sizeof (rctl_table[0]))

/* Returns the names of the resource controls. */
JNIEXPORT jobjectArray JNICALL
Java_com_sun_wbem_solarisprovider_project_ProjCommon_rctls(JNIEnv *env, jclass cls)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jobjectArray names;
	size_t i;

	if (string == NULL ||
	    (names = (*env)->NewObjectArray(env, RCTL_COUNT_OF, string, NULL)) == NULL)
		return (NULL);
	for (i = 0; i < RCTL_COUNT_OF; i++) {
		jstring name = (*env)->NewStringUTF(env, rctl_table[i].name);
		if (name == NULL)
			return (NULL);
		(*env)->SetObjectArrayElement(env, names, i, name);
		(*env)->DeleteLocalRef(env, name);
	}
	return (names);
}

static void
set_flag(JNIEnv *env, jclass cls, const char *field, int value)
{
	jfieldID id = (*env)->GetStaticFieldID(env, cls, field, "I");

	if (id != NULL)
		(*env)->SetStaticIntField(env, cls, id, value ? 1 : 0);
}

/*
 * Returns the global flags of a resource control, 0 for an unknown name, and sets
 * ProjCommon.denyAlways, denyNever and signalNever from them.
 */
JNIEXPORT jint JNICALL
Java_com_sun_wbem_solarisprovider_project_ProjCommon_rctlflags(JNIEnv *env, jclass cls,
    jstring jname)
{
	const char *name;
	int flags = 0;
	size_t i;

	if (jname == NULL || (name = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL)
		return (0);
	for (i = 0; i < RCTL_COUNT_OF; i++) {
		if (strcmp(rctl_table[i].name, name) == 0)
			flags = rctl_table[i].flags;
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	set_flag(env, cls, "denyAlways", flags & RCTL_DENY_ALWAYS);
	set_flag(env, cls, "denyNever", flags & RCTL_DENY_NEVER);
	set_flag(env, cls, "signalNever", flags & RCTL_SIGNAL_NEVER);
	return (flags);
}

/*
 * CronUtility: the user database and the cron allow and deny files. The files are read below
 * the directory in the system property solaris.root (default /), as the table stand-in's are.
 */
#include <errno.h>
#include <limits.h>
#include <pwd.h>
#include <stdio.h>

/* Puts the path below solaris.root into buf; returns 0, or -1 when it does not fit. */
static int
cron_root_path(JNIEnv *env, const char *path, char *buf, size_t len)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (sys == NULL) ? NULL : (*env)->GetStaticMethodID(env, sys,
	    "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "solaris.root");
	jstring jroot = (get == NULL || key == NULL) ? NULL :
	    (*env)->CallStaticObjectMethod(env, sys, get, key);
	const char *root = (jroot == NULL) ? NULL : (*env)->GetStringUTFChars(env, jroot, NULL);
	int n = snprintf(buf, len, "%s/%s", (root == NULL) ? "" : root, path);

	if (root != NULL)
		(*env)->ReleaseStringUTFChars(env, jroot, root);
	return ((n < 0 || (size_t)n >= len) ? -1 : 0);
}

/* Returns the group id of a user of etc/passwd, or -1 when there is no such user. */
static jint
cron_user_gid(JNIEnv *env, jstring juser)
{
	char path[PATH_MAX];
	const char *user;
	struct passwd *pw;
	FILE *f;
	jint gid = -1;

	if (juser == NULL || cron_root_path(env, "/etc/passwd", path, sizeof (path)) != 0 ||
	    (f = fopen(path, "r")) == NULL)
		return (-1);
	if ((user = (*env)->GetStringUTFChars(env, juser, NULL)) != NULL) {
		while (gid < 0 && (pw = fgetpwent(f)) != NULL) {
			if (strcmp(pw->pw_name, user) == 0)
				gid = pw->pw_gid;
		}
		(*env)->ReleaseStringUTFChars(env, juser, user);
	}
	(void) fclose(f);
	return (gid);
}

/* Tells whether a user is in the user database. */
JNIEXPORT jboolean JNICALL
Java_com_sun_wbem_solarisprovider_scheduledjob_CronUtility_isUser(JNIEnv *env, jclass cls,
    jstring juser)
{
	return (cron_user_gid(env, juser) >= 0 ? JNI_TRUE : JNI_FALSE);
}

/* Returns the primary group id of a user, -1 for an unknown user. */
JNIEXPORT jint JNICALL
Java_com_sun_wbem_solarisprovider_scheduledjob_CronUtility_getGid(JNIEnv *env, jclass cls,
    jstring juser)
{
	return (cron_user_gid(env, juser));
}

/*
 * Tells whether a user is listed, one name a line, in an allow or deny file: 1 listed,
 * 0 not listed, -1 no such file, -2 the file cannot be read.
 */
JNIEXPORT jint JNICALL
Java_com_sun_wbem_solarisprovider_scheduledjob_CronUtility_within(JNIEnv *env, jclass cls,
    jstring juser, jstring jfile)
{
	char path[PATH_MAX], line[LINE_MAX];
	const char *user, *file;
	FILE *f;
	jint found = 0;

	if (juser == NULL || jfile == NULL ||
	    (file = (*env)->GetStringUTFChars(env, jfile, NULL)) == NULL)
		return (-2);
	if (cron_root_path(env, file, path, sizeof (path)) != 0) {
		(*env)->ReleaseStringUTFChars(env, jfile, file);
		return (-2);
	}
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	if ((f = fopen(path, "r")) == NULL)
		return (errno == ENOENT ? -1 : -2);
	if ((user = (*env)->GetStringUTFChars(env, juser, NULL)) == NULL) {
		(void) fclose(f);
		return (-2);
	}
	while (!found && fgets(line, sizeof (line), f) != NULL) {
		char *s = line, *e = line + strlen(line);

		while (*s == ' ' || *s == '\t')
			s++;
		while (e > s && (e[-1] == '\n' || e[-1] == ' ' || e[-1] == '\t'))
			*--e = '\0';
		found = (strcmp(s, user) == 0);
	}
	(*env)->ReleaseStringUTFChars(env, juser, user);
	(void) fclose(f);
	return (found);
}

/*
 * Tells the cron daemon that a user's crontab changed. There is no daemon to tell on this
 * machine: it reports success.
 */
JNIEXPORT jint JNICALL
Java_com_sun_wbem_solarisprovider_scheduledjob_CronUtility_sendmsg(JNIEnv *env, jclass cls,
    jchar action, jstring login, jstring fname, jchar etype)
{
	return (0);
}
