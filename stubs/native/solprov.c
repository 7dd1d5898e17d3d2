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
 * Solaris_SoundNative: the sound device. Linux has no Solaris audio driver; this reads the
 * first card of ALSA's proc/asound/cards and proc/asound/version under the system property
 * solaris.root (default /).
 */
#include <stdio.h>

/* Opens path under solaris.root. */
static FILE *
sound_open(JNIEnv *env, const char *path)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
	    "(Ljava/lang/String;)Ljava/lang/String;");
	jstring root = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
	    (*env)->NewStringUTF(env, "solaris.root"));
	const char *r = root == NULL ? "/" : (*env)->GetStringUTFChars(env, root, NULL);
	char name[4096];

	snprintf(name, sizeof (name), "%s/%s", r, path);
	if (root != NULL)
		(*env)->ReleaseStringUTFChars(env, root, r);
	return (fopen(name, "r"));
}

/* Strips leading and trailing blanks. */
static char *
sound_trim(char *s)
{
	char *e;

	while (*s == ' ' || *s == '\t')
		s++;
	for (e = s + strlen(s); e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\n'); )
		*--e = '\0';
	return (s);
}

static void
sound_add(JNIEnv *env, jobject v, jmethodID add, const char *s)
{
	(*env)->CallVoidMethod(env, v, add, s == NULL ? NULL : (*env)->NewStringUTF(env, s));
}

/*
 * Returns a Vector of the first card's name ("driver,id", from the line
 * " 0 [id   ]: driver - short name"), configuration (the card's long name, the next line)
 * and version (the ALSA version line, or null); an empty Vector when there is no card.
 */
JNIEXPORT jobject JNICALL
Java_com_sun_wbem_solarisprovider_sound_Solaris_1SoundNative_GetSoundDeviceInfo(JNIEnv *env,
    jclass cls)
{
	jclass vector = (*env)->FindClass(env, "java/util/Vector");
	jobject v = (*env)->NewObject(env, vector,
	    (*env)->GetMethodID(env, vector, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, vector, "addElement", "(Ljava/lang/Object;)V");
	char line[1024], config[1024], version[1024], name[1024];
	char *id, *idend, *driver, *dash;
	FILE *f = sound_open(env, "proc/asound/cards");

	if (f == NULL)
		return (v);
	if (fgets(line, sizeof (line), f) == NULL || fgets(config, sizeof (config), f) == NULL ||
	    (id = strchr(line, '[')) == NULL || (idend = strstr(id, "]:")) == NULL) {
		fclose(f);
		return (v);
	}
	fclose(f);
	*idend = '\0';
	driver = idend + 2;
	if ((dash = strstr(driver, " - ")) != NULL)
		*dash = '\0';
	snprintf(name, sizeof (name), "%s,%s", sound_trim(driver), sound_trim(id + 1));
	sound_add(env, v, add, name);
	sound_add(env, v, add, sound_trim(config));
	f = sound_open(env, "proc/asound/version");
	sound_add(env, v, add, f != NULL && fgets(version, sizeof (version), f) != NULL ?
	    sound_trim(version) : NULL);
	if (f != NULL)
		fclose(f);
	return (v);
}

/*
 * NetInfo: the kstat counters of a network interface, from the Linux counters in
 * /sys/class/net/<dev>/statistics (the speed from /sys/class/net/<dev>/speed, in Mb/s);
 * an unknown counter is 0.
 */
static const struct kstat_name {
	const char *kstat;
	const char *sys;
	long long scale;
} kstat_names[] = {
	{ "ipackets", "statistics/rx_packets", 1 },
	{ "ipackets64", "statistics/rx_packets", 1 },
	{ "opackets", "statistics/tx_packets", 1 },
	{ "opackets64", "statistics/tx_packets", 1 },
	{ "rbytes", "statistics/rx_bytes", 1 },
	{ "rbytes64", "statistics/rx_bytes", 1 },
	{ "obytes", "statistics/tx_bytes", 1 },
	{ "obytes64", "statistics/tx_bytes", 1 },
	{ "ierrors", "statistics/rx_errors", 1 },
	{ "oerrors", "statistics/tx_errors", 1 },
	{ "collisions", "statistics/collisions", 1 },
	{ "norcvbuf", "statistics/rx_dropped", 1 },
	{ "noxmtbuf", "statistics/tx_dropped", 1 },
	{ "multircv", "statistics/multicast", 1 },
	{ "ifspeed", "speed", 1000000 },
};

JNIEXPORT jlong JNICALL
Java_com_sun_wbem_solarisprovider_ether_NetInfo_getKstatInfo(JNIEnv *env, jclass cls,
    jstring jdev, jstring jstat)
{
	const char *dev, *stat;
	char path[512];
	long long value = 0;
	size_t i;
	FILE *f;

	if (jdev == NULL || jstat == NULL)
		return (0);
	dev = (*env)->GetStringUTFChars(env, jdev, NULL);
	stat = (*env)->GetStringUTFChars(env, jstat, NULL);
	for (i = 0; i < sizeof (kstat_names) / sizeof (kstat_names[0]); i++) {
		if (strcmp(kstat_names[i].kstat, stat) != 0)
			continue;
		snprintf(path, sizeof (path), "/sys/class/net/%s/%s", dev, kstat_names[i].sys);
		if ((f = fopen(path, "r")) != NULL) {
			if (fscanf(f, "%lld", &value) != 1 || value < 0)
				value = 0;
			fclose(f);
		}
		value *= kstat_names[i].scale;
	}
	(*env)->ReleaseStringUTFChars(env, jdev, dev);
	(*env)->ReleaseStringUTFChars(env, jstat, stat);
	return (value);
}
