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

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

/*
 * Puts into buf the path under the directory of the system property solaris.root
 * (default /), where the stand-ins find the machine's files.
 */
static void
root_path(JNIEnv *env, const char *path, char *buf, size_t len)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
	    "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring root = (*env)->CallStaticObjectMethod(env, system, get,
	    (*env)->NewStringUTF(env, "solaris.root"), (*env)->NewStringUTF(env, "/"));
	const char *r = (*env)->GetStringUTFChars(env, root, NULL);

	snprintf(buf, len, "%s/%s", r, path);
	(*env)->ReleaseStringUTFChars(env, root, r);
}

/* ProfMgrNative: the names of the executable regular files in a directory. */
JNIEXPORT jobjectArray JNICALL
Java_com_sun_wbem_solarisprovider_usermgr_profs_ProfMgrNative_getExecs(JNIEnv *env,
    jclass cls, jstring jdir)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	char dir[4096], file[8192];
	const char *d;
	DIR *dp;
	struct dirent *e;
	struct stat st;
	jobjectArray names;
	jsize n = 0, count;

	if (jdir == NULL || (d = (*env)->GetStringUTFChars(env, jdir, NULL)) == NULL)
		return (NULL);
	root_path(env, d, dir, sizeof (dir));
	(*env)->ReleaseStringUTFChars(env, jdir, d);
	if ((dp = opendir(dir)) == NULL)
		return (NULL);
	while ((e = readdir(dp)) != NULL) {
		snprintf(file, sizeof (file), "%s/%s", dir, e->d_name);
		if (stat(file, &st) == 0 && S_ISREG(st.st_mode) && access(file, X_OK) == 0)
			n++;
	}
	names = (*env)->NewObjectArray(env, count = n, string, NULL);
	rewinddir(dp);
	n = 0;
	while (names != NULL && n < count && (e = readdir(dp)) != NULL) {
		snprintf(file, sizeof (file), "%s/%s", dir, e->d_name);
		if (stat(file, &st) == 0 && S_ISREG(st.st_mode) && access(file, X_OK) == 0)
			(*env)->SetObjectArrayElement(env, names, n++,
			    (*env)->NewStringUTF(env, e->d_name));
	}
	closedir(dp);
	return (names);
}
