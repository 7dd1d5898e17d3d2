/*
 * Stand-in for the native library solprov that the providers load with
 * System.loadLibrary("solprov"), written for this project. Each function serves a native
 * method the Java code declares, from this Linux machine's own sources where one exists,
 * else as a plain stand-in for the Solaris facility.
 */
#include <jni.h>
#include <string.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pwd.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

/* The text of a Java string, to free; NULL for a NULL string. */
static char *
text(JNIEnv *env, jstring js)
{
	const char *s;
	char *copy;

	if (js == NULL || (s = (*env)->GetStringUTFChars(env, js, NULL)) == NULL)
		return (NULL);
	copy = strdup(s);
	(*env)->ReleaseStringUTFChars(env, js, s);
	return (copy);
}

/* Puts the path below solaris.root into buf; returns 0, or -1 when it does not fit. */
static int
root_path(JNIEnv *env, const char *path, char *buf, size_t len)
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

/* Opens a file under solaris.root for reading; NULL when it cannot. */
static FILE *
root_open(JNIEnv *env, const char *path)
{
	char name[4096];

	if (root_path(env, path, name, sizeof (name)) != 0)
		return (NULL);
	return (fopen(name, "r"));
}

/* Strips leading and trailing blanks and the line's end. */
static char *
trim(char *s)
{
	char *e;

	while (*s == ' ' || *s == '\t')
		s++;
	for (e = s + strlen(s); e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\n'); )
		*--e = '\0';
	return (s);
}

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
 * Solaris_PrtNative: printers and print jobs, answered from the machine's print system (CUPS)
 * through its lpstat command, in the formats the Java side parses.
 */
extern char **environ;

/*
 * Runs lpstat with up to three arguments (a NULL ends them) and returns its output, a string
 * to free; NULL if memory runs out. Its error output is dropped.
 */
static char *
lpstat(const char *a1, const char *a2, const char *a3)
{
	char *argv[] = { "lpstat", (char *)a1, (char *)a2, (char *)a3, NULL };
	posix_spawn_file_actions_t fa;
	size_t len = 0, cap = 4096;
	char *out = malloc(cap), *more;
	pid_t pid = -1;
	ssize_t n;
	int fd[2];

	if (out == NULL || pipe(fd) != 0)
		return (out == NULL ? NULL : strcpy(out, ""));
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_adddup2(&fa, fd[1], 1);
	posix_spawn_file_actions_addclose(&fa, fd[0]);
	posix_spawn_file_actions_addclose(&fa, fd[1]);
	posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
	if (posix_spawnp(&pid, "lpstat", &fa, NULL, argv, environ) != 0)
		pid = -1;
	posix_spawn_file_actions_destroy(&fa);
	close(fd[1]);
	while (pid > 0 && (n = read(fd[0], out + len, cap - len - 1)) > 0) {
		len += n;
		if (cap - len < 2) {
			if ((more = realloc(out, cap *= 2)) == NULL)
				break;
			out = more;
		}
	}
	out[len] = '\0';
	close(fd[0]);
	if (pid > 0)
		waitpid(pid, NULL, 0);
	return (out);
}

/*
 * The state of a printer from the "printer NAME ..." line of lpstat -p: "idle", "printing",
 * "disabled", or NULL for a printer that lpstat does not list.
 */
static const char *
printer_state(JNIEnv *env, jstring jq)
{
	char *q = text(env, jq), *out = q == NULL ? NULL : lpstat("-p", q, NULL);
	char *line, *save = NULL, name[256];
	const char *state = NULL;

	for (line = out == NULL ? NULL : strtok_r(out, "\n", &save); line != NULL;
	    line = strtok_r(NULL, "\n", &save)) {
		if (sscanf(line, "printer %255s", name) == 1 && strcmp(name, q) == 0) {
			state = strstr(line, "disabled") != NULL ? "disabled" :
			    strstr(line, "now printing") != NULL ? "printing" : "idle";
			break;
		}
	}
	free(out);
	free(q);
	return (state);
}

/* The name of a printer that lpstat lists, else "". */
JNIEXPORT jstring JNICALL
Java_com_sun_wbem_solarisprovider_printer_Solaris_1PrtNative_getPrinterName(JNIEnv *env,
    jclass cls, jstring jq)
{
	return (printer_state(env, jq) != NULL ? jq : (*env)->NewStringUTF(env, ""));
}

/* The state of a printer as text: "idle", "printing", "disabled" or "unknown". */
JNIEXPORT jstring JNICALL
Java_com_sun_wbem_solarisprovider_printer_Solaris_1PrtNative_getStatus(JNIEnv *env,
    jclass cls, jstring jq)
{
	const char *state = printer_state(env, jq);

	return ((*env)->NewStringUTF(env, state != NULL ? state : "unknown"));
}

/*
 * The printer status as a CIM PrinterStatus number: 3 idle, 4 printing, 6 stopped (disabled),
 * 2 unknown.
 */
JNIEXPORT jstring JNICALL
Java_com_sun_wbem_solarisprovider_printer_Solaris_1PrtNative_getPrinterStatus(JNIEnv *env,
    jclass cls, jstring jq, jstring jdummy)
{
	const char *state = printer_state(env, jq);

	return ((*env)->NewStringUTF(env, state == NULL ? "2" :
	    strcmp(state, "idle") == 0 ? "3" : strcmp(state, "printing") == 0 ? "4" : "6"));
}

/*
 * What lpstat tells of a printer: "Description" its description, "Status" the CIM status
 * word ("OK" while enabled, "Stopped" while disabled, "Unknown"), "Caption" its name; else "".
 */
JNIEXPORT jstring JNICALL
Java_com_sun_wbem_solarisprovider_printer_Solaris_1PrtNative_getPrinterInfo(JNIEnv *env,
    jclass cls, jstring jq, jstring jwhat)
{
	char *q = text(env, jq), *what = text(env, jwhat), *out = NULL, *line, *save = NULL;
	const char *state, *answer = "";
	jstring info;

	if (q != NULL && what != NULL && strcmp(what, "Description") == 0 &&
	    (out = lpstat("-l", "-p", q)) != NULL) {
		for (line = strtok_r(out, "\n", &save); line != NULL;
		    line = strtok_r(NULL, "\n", &save)) {
			line += strspn(line, " \t");
			if (strncmp(line, "Description:", 12) == 0) {
				answer = line + 12 + strspn(line + 12, " ");
				break;
			}
		}
	} else if (what != NULL && strcmp(what, "Status") == 0) {
		state = printer_state(env, jq);
		answer = state == NULL ? "Unknown" : strcmp(state, "disabled") == 0 ? "Stopped" : "OK";
	} else if (q != NULL && what != NULL && strcmp(what, "Caption") == 0) {
		answer = q;
	}
	info = (*env)->NewStringUTF(env, answer);
	free(out);
	free(q);
	free(what);
	return (info);
}

/*
 * A queued job as "JOBID HOST!OWNER SIZE START", from its lpstat -o line (CUPS keeps no host
 * there: the host is this one); "" for a job that is not queued.
 */
JNIEXPORT jstring JNICALL
Java_com_sun_wbem_solarisprovider_printer_Solaris_1PrtNative_getJobInfo(JNIEnv *env,
    jclass cls, jstring jjob)
{
	char *job = text(env, jjob), *out = lpstat("-o", NULL, NULL), *line, *save = NULL;
	char id[256], owner[256], size[32], host[256], info[1024] = "";
	int start;

	if (gethostname(host, sizeof (host)) != 0)
		strcpy(host, "localhost");
	host[sizeof (host) - 1] = '\0';
	for (line = job == NULL || out == NULL ? NULL : strtok_r(out, "\n", &save); line != NULL;
	    line = strtok_r(NULL, "\n", &save)) {
		if (sscanf(line, "%255s %255s %31s %n", id, owner, size, &start) == 3 &&
		    strcmp(id, job) == 0) {
			snprintf(info, sizeof (info), "%s %s!%s %s %s", id, host, owner, size,
			    line + start);
			break;
		}
	}
	free(out);
	free(job);
	return ((*env)->NewStringUTF(env, info));
}

/* The position of a job in its queue, from 1, as lpstat -o QUEUE lists it; else "no jobs". */
JNIEXPORT jstring JNICALL
Java_com_sun_wbem_solarisprovider_printer_Solaris_1PrtNative_getJobPos(JNIEnv *env,
    jclass cls, jstring jq, jstring jjob)
{
	char *q = text(env, jq), *job = text(env, jjob), *out = NULL, *line, *save = NULL;
	char id[256], pos[16] = "no jobs";
	int n = 0;

	if (q != NULL && job != NULL)
		out = lpstat("-o", q, NULL);
	for (line = out == NULL ? NULL : strtok_r(out, "\n", &save); line != NULL;
	    line = strtok_r(NULL, "\n", &save)) {
		if (line[0] == ' ' || line[0] == '\t' || sscanf(line, "%255s", id) != 1)
			continue;
		n++;
		if (strcmp(id, job) == 0) {
			snprintf(pos, sizeof (pos), "%d", n);
			break;
		}
	}
	free(out);
	free(q);
	free(job);
	return ((*env)->NewStringUTF(env, pos));
}

/*
 * CronUtility: the user database and the cron allow and deny files. The files are read below
 * the directory in the system property solaris.root (default /), as the table stand-in's are.
 */
/* Returns the group id of a user of etc/passwd, or -1 when there is no such user. */
static jint
cron_user_gid(JNIEnv *env, jstring juser)
{
	char *user = text(env, juser);
	FILE *f = user == NULL ? NULL : root_open(env, "/etc/passwd");
	struct passwd *pw;
	jint gid = -1;

	while (f != NULL && gid < 0 && (pw = fgetpwent(f)) != NULL) {
		if (strcmp(pw->pw_name, user) == 0)
			gid = pw->pw_gid;
	}
	if (f != NULL)
		(void) fclose(f);
	free(user);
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
	char *user = text(env, juser), *file = text(env, jfile), line[LINE_MAX];
	FILE *f = (user == NULL || file == NULL) ? NULL : root_open(env, file);
	jint found = (user == NULL || file == NULL) ? -2 : (f == NULL) ?
	    (errno == ENOENT ? -1 : -2) : 0;

	while (f != NULL && !found && fgets(line, sizeof (line), f) != NULL)
		found = (strcmp(trim(line), user) == 0);
	if (f != NULL)
		(void) fclose(f);
	free(user);
	free(file);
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

/*
 * Solaris_SoundNative: the sound device. Linux has no Solaris audio driver; this reads the
 * first card of ALSA's proc/asound/cards and proc/asound/version under the system property
 * solaris.root (default /).
 */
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
	FILE *f = root_open(env, "proc/asound/cards");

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
	snprintf(name, sizeof (name), "%s,%s", trim(driver), trim(id + 1));
	sound_add(env, v, add, name);
	sound_add(env, v, add, trim(config));
	f = root_open(env, "proc/asound/version");
	sound_add(env, v, add, f != NULL && fgets(version, sizeof (version), f) != NULL ?
	    trim(version) : NULL);
	if (f != NULL)
		fclose(f);
	return (v);
}

/*
 * NetInfo: the kstat counters of a network interface, from the Linux counters in
 * /sys/class/net/<dev>/statistics under solaris.root (the speed from /sys/class/net/<dev>/speed,
 * in Mb/s); an unknown counter is 0.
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
	char *dev = text(env, jdev), *stat = text(env, jstat), path[512];
	long long value = 0;
	size_t i;
	FILE *f;

	for (i = 0; dev != NULL && stat != NULL &&
	    i < sizeof (kstat_names) / sizeof (kstat_names[0]); i++) {
		if (strcmp(kstat_names[i].kstat, stat) != 0)
			continue;
		snprintf(path, sizeof (path), "/sys/class/net/%s/%s", dev, kstat_names[i].sys);
		if ((f = root_open(env, path)) != NULL) {
			if (fscanf(f, "%lld", &value) != 1 || value < 0)
				value = 0;
			fclose(f);
		}
		value *= kstat_names[i].scale;
	}
	free(dev);
	free(stat);
	return (value);
}

/* Tells whether a file of a directory is a regular file that may be run. */
static int
executable(const char *dir, const char *name)
{
	char file[8192];
	struct stat st;

	snprintf(file, sizeof (file), "%s/%s", dir, name);
	return (stat(file, &st) == 0 && S_ISREG(st.st_mode) && access(file, X_OK) == 0);
}

/* ProfMgrNative: the names of the executable regular files in a directory (under solaris.root). */
JNIEXPORT jobjectArray JNICALL
Java_com_sun_wbem_solarisprovider_usermgr_profs_ProfMgrNative_getExecs(JNIEnv *env,
    jclass cls, jstring jdir)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	char *d = text(env, jdir), dir[4096];
	DIR *dp;
	struct dirent *e;
	jobjectArray names;
	jsize n = 0, count;

	if (d == NULL || root_path(env, d, dir, sizeof (dir)) != 0 ||
	    (dp = opendir(dir)) == NULL) {
		free(d);
		return (NULL);
	}
	free(d);
	while ((e = readdir(dp)) != NULL)
		n += executable(dir, e->d_name);
	names = (*env)->NewObjectArray(env, count = n, string, NULL);
	rewinddir(dp);
	n = 0;
	while (names != NULL && n < count && (e = readdir(dp)) != NULL) {
		if (executable(dir, e->d_name))
			(*env)->SetObjectArrayElement(env, names, n++,
			    (*env)->NewStringUTF(env, e->d_name));
	}
	closedir(dp);
	return (names);
}
