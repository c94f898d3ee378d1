/*
 * Stand-in for the native tivguid library, which cannot be had here: the three native methods of
 * com.syrerio.srm.guid.TivGuid over JNI. A GUID is 16 bytes, one value 0..255 in each of the
 * buffer's first 16 entries; each call returns 0 on success and non-zero on failure, leaving the
 * buffer untouched. The GUID file is $TIVGUID_FILE, else tivguid.dat in the working directory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define GUID_SIZE 16

static const char *guidFile(void)
{
    const char *name = getenv("TIVGUID_FILE");
    return name != NULL ? name : "tivguid.dat";
}

/* Reads GUID_SIZE bytes from the file; returns 0 only when all of them were read. */
static int readBytes(const char *path, unsigned char *bytes)
{
    FILE *file = fopen(path, "rb");
    size_t count;
    if (file == NULL) {
        return 1;
    }
    count = fread(bytes, 1, GUID_SIZE, file);
    fclose(file);
    return count == GUID_SIZE ? 0 : 1;
}

static int usable(JNIEnv *env, jintArray buffer)
{
    return buffer != NULL && (*env)->GetArrayLength(env, buffer) >= GUID_SIZE;
}

static void fillBuffer(JNIEnv *env, jintArray buffer, const unsigned char *bytes)
{
    jint values[GUID_SIZE];
    int i;
    for (i = 0; i < GUID_SIZE; i++) {
        values[i] = bytes[i];
    }
    (*env)->SetIntArrayRegion(env, buffer, 0, GUID_SIZE, values);
}

JNIEXPORT jint JNICALL Java_com_syrerio_srm_guid_TivGuid_generateGuid(JNIEnv *env, jobject self, jintArray buffer)
{
    unsigned char bytes[GUID_SIZE];
    if (!usable(env, buffer) || readBytes("/dev/urandom", bytes) != 0) {
        return 1;
    }
    bytes[6] = (bytes[6] & 0x0f) | 0x40; /* version 4 */
    bytes[8] = (bytes[8] & 0x3f) | 0x80; /* variant 10xx */
    fillBuffer(env, buffer, bytes);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syrerio_srm_guid_TivGuid_writeGuid(JNIEnv *env, jobject self, jintArray buffer)
{
    jint values[GUID_SIZE];
    unsigned char bytes[GUID_SIZE];
    FILE *file;
    int i, written;
    if (!usable(env, buffer)) {
        return 1;
    }
    (*env)->GetIntArrayRegion(env, buffer, 0, GUID_SIZE, values);
    for (i = 0; i < GUID_SIZE; i++) {
        bytes[i] = (unsigned char) values[i];
    }
    file = fopen(guidFile(), "wb");
    if (file == NULL) {
        return 1;
    }
    written = fwrite(bytes, 1, GUID_SIZE, file) == GUID_SIZE;
    return fclose(file) == 0 && written ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_syrerio_srm_guid_TivGuid_readGuid(JNIEnv *env, jobject self, jintArray buffer)
{
    unsigned char bytes[GUID_SIZE];
    if (!usable(env, buffer) || readBytes(guidFile(), bytes) != 0) {
        return 1;
    }
    fillBuffer(env, buffer, bytes);
    return 0;
}
