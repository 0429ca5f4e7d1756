/*
 * Stand-in for the app's native library UiControl (libUiControl.so), which is not shipped with
 * the source. It implements the natives of com.nornenex.filemanager.jni.ScanTool and Security.
 *
 * ScanTool: create keeps the callback; scanPath walks the given directories and reports every
 * .txt, .epub and .umd file (any case) to JNIScanDirCallback as
 * onFind(path, name, parent, type, date, length), in the order XXSYScanLocalBookActivity reads
 * them: type 0 txt, 1 epub, 2 umd; date is the modification time in milliseconds; length is the
 * size in bytes. Symlinked directories below the given roots are not entered.
 *
 * Security: there is no signature to compare with, so verifySinature always answers false, and
 * getAppId gives no secret (an empty string).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libUiControl.so UiControl.c
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

/* The callback given to the last ScanTool.create (a global reference). */
static jobject scan_callback = NULL;

/* jstring (UTF-16) to a malloc'd UTF-8 C string; NULL if str is NULL or out of memory. */
static char *to_utf8(JNIEnv *env, jstring str)
{
    jsize len, i;
    jchar *chars;
    char *out, *p;

    if (str == NULL)
        return NULL;
    len = (*env)->GetStringLength(env, str);
    chars = malloc((len + 1) * sizeof(jchar));
    out = malloc(len * 3 + 1);
    if (chars == NULL || out == NULL) {
        free(chars);
        free(out);
        return NULL;
    }
    (*env)->GetStringRegion(env, str, 0, len, chars);
    p = out;
    for (i = 0; i < len; i++) {
        unsigned long c = chars[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len
                && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        }
        if (c < 0x80) {
            *p++ = (char) c;
        } else if (c < 0x800) {
            *p++ = (char) (0xC0 | (c >> 6));
            *p++ = (char) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *p++ = (char) (0xE0 | (c >> 12));
            *p++ = (char) (0x80 | ((c >> 6) & 0x3F));
            *p++ = (char) (0x80 | (c & 0x3F));
        } else {
            *p++ = (char) (0xF0 | (c >> 18));
            *p++ = (char) (0x80 | ((c >> 12) & 0x3F));
            *p++ = (char) (0x80 | ((c >> 6) & 0x3F));
            *p++ = (char) (0x80 | (c & 0x3F));
        }
    }
    *p = '\0';
    free(chars);
    return out;
}

/* UTF-8 C string to a jstring; bytes that are not valid UTF-8 become U+FFFD. */
static jstring from_utf8(JNIEnv *env, const char *s)
{
    size_t len = strlen(s), n = 0, i = 0;
    jchar *out = malloc((len + 1) * sizeof(jchar));
    jstring result;

    if (out == NULL)
        return NULL;
    while (i < len) {
        const unsigned char *b = (const unsigned char *) s + i;
        unsigned long c;
        size_t k, need;
        if (b[0] < 0x80) {
            c = b[0];
            need = 0;
        } else if (b[0] >= 0xC2 && b[0] <= 0xDF) {
            c = b[0] & 0x1F;
            need = 1;
        } else if (b[0] >= 0xE0 && b[0] <= 0xEF) {
            c = b[0] & 0x0F;
            need = 2;
        } else if (b[0] >= 0xF0 && b[0] <= 0xF4) {
            c = b[0] & 0x07;
            need = 3;
        } else {
            out[n++] = 0xFFFD;
            i++;
            continue;
        }
        for (k = 1; k <= need && i + k < len && (b[k] & 0xC0) == 0x80; k++)
            c = (c << 6) | (b[k] & 0x3F);
        if (k <= need || (need == 2 && (c < 0x800 || (c >= 0xD800 && c <= 0xDFFF)))
                || (need == 3 && (c < 0x10000 || c > 0x10FFFF))) {
            out[n++] = 0xFFFD;
            i++;
            continue;
        }
        if (c >= 0x10000) {
            c -= 0x10000;
            out[n++] = (jchar) (0xD800 + (c >> 10));
            out[n++] = (jchar) (0xDC00 + (c & 0x3FF));
        } else {
            out[n++] = (jchar) c;
        }
        i += need + 1;
    }
    result = (*env)->NewString(env, out, (jsize) n);
    free(out);
    return result;
}

/* dir + "/" + name in a new malloc'd string (no doubled slash after a root "/"). */
static char *join_path(const char *dir, const char *name)
{
    size_t dl = strlen(dir);
    char *p = malloc(dl + strlen(name) + 2);

    if (p == NULL)
        return NULL;
    strcpy(p, dir);
    if (dl == 0 || dir[dl - 1] != '/')
        strcat(p, "/");
    strcat(p, name);
    return p;
}

/* 0 txt, 1 epub, 2 umd, -1 for any other name. */
static int book_type(const char *name)
{
    const char *dot = strrchr(name, '.');

    if (dot == NULL)
        return -1;
    if (strcasecmp(dot, ".txt") == 0)
        return 0;
    if (strcasecmp(dot, ".epub") == 0)
        return 1;
    if (strcasecmp(dot, ".umd") == 0)
        return 2;
    return -1;
}

/* Name of the directory that holds path (the last component of dir). */
static const char *parent_name(const char *dir)
{
    size_t dl = strlen(dir);
    const char *p;

    while (dl > 1 && dir[dl - 1] == '/')
        dl--;
    for (p = dir + dl; p > dir && p[-1] != '/'; p--)
        ;
    return p;
}

/* Reports one book file; returns 0 if a Java exception is pending. */
static int report(JNIEnv *env, jobject cb, jmethodID on_find, const char *dir,
        const char *name, const char *path, int type, const struct stat *st)
{
    char *parent = strdup(parent_name(dir));
    jstring jpath, jname, jparent;
    jlong date, length;
    size_t pl;

    if (parent == NULL)
        return 1;
    pl = strlen(parent);
    while (pl > 1 && parent[pl - 1] == '/')
        parent[--pl] = '\0';
    jpath = from_utf8(env, path);
    jname = from_utf8(env, name);
    jparent = from_utf8(env, parent);
    free(parent);
    if (jpath == NULL || jname == NULL || jparent == NULL)
        return !(*env)->ExceptionCheck(env);
    date = (jlong) st->st_mtim.tv_sec * 1000 + st->st_mtim.tv_nsec / 1000000;
    length = (jlong) st->st_size;
    (*env)->CallVoidMethod(env, cb, on_find, jpath, jname, jparent, (jint) type, date, length);
    (*env)->DeleteLocalRef(env, jpath);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jparent);
    return !(*env)->ExceptionCheck(env);
}

/* Walks dir recursively; returns 0 if a Java exception is pending. */
static int scan_dir(JNIEnv *env, jobject cb, jmethodID on_find, const char *dir)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    int ok = 1;

    if (d == NULL)
        return 1;
    while (ok && (e = readdir(d)) != NULL) {
        struct stat st;
        char *path;
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
            continue;
        path = join_path(dir, e->d_name);
        if (path == NULL)
            break;
        if (lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) {
                ok = scan_dir(env, cb, on_find, path);
            } else {
                /* A symlink counts when it points at a regular file; symlinked dirs are skipped. */
                int is_file = S_ISREG(st.st_mode)
                        || (S_ISLNK(st.st_mode) && stat(path, &st) == 0 && S_ISREG(st.st_mode));
                int type = book_type(e->d_name);
                if (is_file && type >= 0)
                    ok = report(env, cb, on_find, dir, e->d_name, path, type, &st);
            }
        }
        free(path);
    }
    closedir(d);
    return ok;
}

JNIEXPORT void JNICALL Java_com_nornenex_filemanager_jni_ScanTool_create(JNIEnv *env,
        jobject thiz, jobject callback)
{
    if (scan_callback != NULL) {
        (*env)->DeleteGlobalRef(env, scan_callback);
        scan_callback = NULL;
    }
    if (callback != NULL)
        scan_callback = (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT void JNICALL Java_com_nornenex_filemanager_jni_ScanTool_scanPath(JNIEnv *env,
        jobject thiz, jobjectArray paths)
{
    jobject cb = scan_callback;
    jclass cls;
    jmethodID on_start, on_end, on_find;
    jsize count, i;

    if (cb == NULL)
        return;
    cls = (*env)->GetObjectClass(env, cb);
    on_start = (*env)->GetMethodID(env, cls, "onScanStart", "()V");
    on_end = (*env)->GetMethodID(env, cls, "onScanEnd", "()V");
    on_find = (*env)->GetMethodID(env, cls, "onFind",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IJJ)V");
    (*env)->DeleteLocalRef(env, cls);
    if (on_start == NULL || on_end == NULL || on_find == NULL)
        return;

    (*env)->CallVoidMethod(env, cb, on_start);
    if ((*env)->ExceptionCheck(env))
        return;
    count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
    for (i = 0; i < count; i++) {
        jstring jroot = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        char *root = to_utf8(env, jroot);
        struct stat st;
        int ok = 1;
        (*env)->DeleteLocalRef(env, jroot);
        /* A root is followed even when it is a symlink (e.g. /sdcard). */
        if (root != NULL && stat(root, &st) == 0 && S_ISDIR(st.st_mode))
            ok = scan_dir(env, cb, on_find, root);
        free(root);
        if (!ok || (*env)->ExceptionCheck(env))
            return;
    }
    (*env)->CallVoidMethod(env, cb, on_end);
}

JNIEXPORT jstring JNICALL Java_com_nornenex_filemanager_jni_Security_getAppId(JNIEnv *env,
        jclass clazz, jstring packageName, jstring key)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_nornenex_filemanager_jni_Security_verifySinature(
        JNIEnv *env, jclass clazz, jstring sinature)
{
    return JNI_FALSE;
}
