/*
 * Stand-in for the IPT device library, so that IPT profiles can be provisioned and used on this
 * machine. It is not the device: a small JNI library with just the natives of
 * com.intel.host.ipt.iha.IhaJni that the program calls. Provisioning is the four-message
 * exchange of the provisioning server stand-in: M1 "M1:<device nonce>", M2 "M2:<server nonce>",
 * M3 "M3:<device nonce>:<server nonce>", M4 "M4:<hex secret>". The secret is kept under a new
 * token id in "<OTPS file>.tokens" (one "<token id> <hex secret>" line each), and IHAGetOTP
 * makes the RFC 6238 code (HMAC-SHA-1, 30 s, 6 digits) of the token's secret.
 *
 *   bash stubs/iha/build.sh    (makes stubs/iha/libiha.so)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <time.h>

static char tokens_file[4096];
static char device_nonce[33];
static char server_nonce[65];
static char secret[129];
static int session;

static void fail(JNIEnv *env, const char *message)
{
    jclass type = (*env)->FindClass(env, "com/intel/host/ipt/iha/IhaJniException");
    (*env)->ThrowNew(env, type, message);
}

static jbyteArray bytes(JNIEnv *env, const char *text, jshortArray length)
{
    jsize n = (jsize) strlen(text);
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) text);
    if (length != NULL) {
        jshort value = (jshort) n;
        (*env)->SetShortArrayRegion(env, length, 0, 1, &value);
    }
    return result;
}

/* Copies a Java byte array into a NUL-terminated buffer of the given size. */
static void text(JNIEnv *env, jbyteArray data, char *buffer, size_t size)
{
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if ((size_t) n >= size) {
        n = (jsize) size - 1;
    }
    if (n > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buffer);
    }
    buffer[n] = 0;
}

static void random_hex(char *out, int nbytes)
{
    FILE *f = fopen("/dev/urandom", "rb");
    for (int i = 0; i < nbytes; i++) {
        int c = f != NULL ? fgetc(f) : rand();
        sprintf(out + 2 * i, "%02X", c & 0xff);
    }
    if (f != NULL) {
        fclose(f);
    }
}

/* SHA-1 (FIPS 180-4) and HMAC (RFC 2104), for the codes. */
static uint32_t rol(uint32_t x, int n) { return (x << n) | (x >> (32 - n)); }

static void sha1(const uint8_t *data, size_t len, uint8_t out[20])
{
    uint32_t h[5] = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
    size_t total = ((len + 8) / 64 + 1) * 64;
    uint8_t *msg = calloc(total, 1);
    memcpy(msg, data, len);
    msg[len] = 0x80;
    for (int i = 0; i < 8; i++) {
        msg[total - 1 - i] = (uint8_t) (((uint64_t) len * 8) >> (8 * i));
    }
    for (size_t off = 0; off < total; off += 64) {
        uint32_t w[80], a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 16; i++) {
            w[i] = (uint32_t) msg[off + 4 * i] << 24 | (uint32_t) msg[off + 4 * i + 1] << 16
                 | (uint32_t) msg[off + 4 * i + 2] << 8 | msg[off + 4 * i + 3];
        }
        for (int i = 16; i < 80; i++) {
            w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        }
        for (int i = 0; i < 80; i++) {
            uint32_t f, k;
            if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
            else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = b ^ c ^ d; k = 0xCA62C1D6; }
            uint32_t t = rol(a, 5) + f + e + k + w[i];
            e = d; d = c; c = rol(b, 30); b = a; a = t;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
    }
    free(msg);
    for (int i = 0; i < 20; i++) {
        out[i] = (uint8_t) (h[i / 4] >> (24 - 8 * (i % 4)));
    }
}

static void hmac_sha1(const uint8_t *key, size_t keylen, const uint8_t *msg, size_t len, uint8_t out[20])
{
    uint8_t k[64] = { 0 }, inner[64 + 64], outer[64 + 20];
    if (keylen > 64) {
        sha1(key, keylen, k);
    } else {
        memcpy(k, key, keylen);
    }
    for (int i = 0; i < 64; i++) {
        inner[i] = k[i] ^ 0x36;
        outer[i] = k[i] ^ 0x5c;
    }
    memcpy(inner + 64, msg, len);
    sha1(inner, 64 + len, outer + 64);
    sha1(outer, 64 + 20, out);
}

JNIEXPORT void JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAInit(JNIEnv *env, jobject self)
{
    session = 0;
}

JNIEXPORT void JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHADeInit(JNIEnv *env, jobject self)
{
    session = 0;
}

JNIEXPORT jint JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAGetVersion(JNIEnv *env, jobject self)
{
    return 0x000001; /* 1.0.0 */
}

JNIEXPORT void JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAInstallOTPS(JNIEnv *env, jobject self,
        jstring appId, jstring filename)
{
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *f = fopen(name, "rb");
    if (f == NULL) {
        fail(env, "OTPS file not found");
    } else {
        fclose(f);
        snprintf(tokens_file, sizeof tokens_file, "%s.tokens", name);
    }
    (*env)->ReleaseStringUTFChars(env, filename, name);
}

JNIEXPORT jint JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAStartProvisioning(JNIEnv *env, jobject self,
        jstring appId)
{
    random_hex(device_nonce, 16);
    server_nonce[0] = 0;
    secret[0] = 0;
    return ++session;
}

JNIEXPORT void JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHASendData(JNIEnv *env, jobject self,
        jstring appId, jint id, jshort type, jbyteArray data)
{
}

JNIEXPORT jbyteArray JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAGetSVPMessage(JNIEnv *env, jobject self,
        jstring appId, jint id, jshortArray length)
{
    char message[160];
    if (id != session) {
        fail(env, "no such provisioning session");
        return NULL;
    }
    if (server_nonce[0] == 0) {
        snprintf(message, sizeof message, "M1:%s", device_nonce);
    } else {
        snprintf(message, sizeof message, "M3:%s:%s", device_nonce, server_nonce);
    }
    return bytes(env, message, length);
}

JNIEXPORT void JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAProcessSVPMessage(JNIEnv *env, jobject self,
        jstring appId, jint id, jbyteArray data)
{
    char message[256];
    text(env, data, message, sizeof message);
    if (id != session) {
        fail(env, "no such provisioning session");
    } else if (strncmp(message, "M2:", 3) == 0 && server_nonce[0] == 0) {
        snprintf(server_nonce, sizeof server_nonce, "%.64s", message + 3);
    } else if (strncmp(message, "M4:", 3) == 0 && server_nonce[0] != 0) {
        snprintf(secret, sizeof secret, "%.128s", message + 3);
    } else {
        fail(env, "unexpected provisioning message");
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAEndProvisioning(JNIEnv *env, jobject self,
        jstring appId, jint id, jshortArray length)
{
    char token[33];
    if (id != session || secret[0] == 0) {
        session = 0;
        return bytes(env, "", length);
    }
    random_hex(token, 16);
    FILE *f = fopen(tokens_file, "a");
    if (f == NULL) {
        fail(env, "cannot store the token");
        return NULL;
    }
    fprintf(f, "%s %s\n", token, secret);
    fclose(f);
    secret[0] = 0;
    session = 0;
    return bytes(env, token, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_intel_host_ipt_iha_IhaJni_IHAGetOTP(JNIEnv *env, jobject self,
        jstring appId, jint id, jbyteArray tokenId, jbyteArray app, jshortArray otpLength, jshortArray error)
{
    char wanted[64], token[64], hex[129], code[16];
    uint8_t key[64], counter[8], mac[20];
    int found = 0;
    text(env, tokenId, wanted, sizeof wanted);
    FILE *f = fopen(tokens_file, "r");
    while (f != NULL && fscanf(f, "%63s %128s", token, hex) == 2) {
        if (strcmp(token, wanted) == 0) {
            found = 1;
            break;
        }
    }
    if (f != NULL) {
        fclose(f);
    }
    if (!found) {
        fail(env, "unknown token");
        return NULL;
    }
    size_t keylen = strlen(hex) / 2;
    for (size_t i = 0; i < keylen; i++) {
        unsigned int b;
        sscanf(hex + 2 * i, "%2x", &b);
        key[i] = (uint8_t) b;
    }
    uint64_t step = (uint64_t) time(NULL) / 30;
    for (int i = 7; i >= 0; i--, step >>= 8) {
        counter[i] = (uint8_t) step;
    }
    hmac_sha1(key, keylen, counter, 8, mac);
    int offset = mac[19] & 0x0f;
    uint32_t binary = (uint32_t) (mac[offset] & 0x7f) << 24 | (uint32_t) mac[offset + 1] << 16
                    | (uint32_t) mac[offset + 2] << 8 | mac[offset + 3];
    snprintf(code, sizeof code, "%06u", binary % 1000000);
    return bytes(env, code, otpLength);
}
