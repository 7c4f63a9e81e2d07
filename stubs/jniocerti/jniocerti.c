/* 桩(stand-in): 代替厂商的原生库 jniocerti, 不是厂商代码.
 * 实现 com.calvirio.ocerti 调用的 jni_* 方法: 密码运算交给 OpenSSL 的 libcrypto, LDAP 查询交给 OpenLDAP 客户端库.
 * PKCS#11 设备不重建: p11lib, libpass, slot, istoken 不使用, 私钥和证书取自 .pfx 文件. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <ldap.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_calvirio_ocerti_jni_1##name

/* 错误码 */
enum { E_OK, E_FILE, E_PASS, E_NOSTART, E_ARG, E_CRYPTO, E_VERIFY, E_LDAP, E_NOCERT };
static const char *ERRMSG[] = { "ok", "file not found or unreadable", "wrong password or bad pfx file",
    "no certificate loaded (ocerti_start)", "bad argument, algorithm or key", "crypto operation failed",
    "signature or hmac does not verify", "ldap server error", "no userCertificate;binary at this dn" };

static EVP_PKEY *g_key;   /* ocerti_start 载入的私钥 */
static X509 *g_cert;      /* ocerti_start 载入的证书 */
static int g_err;         /* 最后一次错误码 */

static int fail(int e) { ERR_clear_error(); g_err = e; return e; }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    /* DES, RC2, RC4 在 OpenSSL 3 的 legacy provider 中 */
    OSSL_PROVIDER_load(NULL, "legacy");
    OSSL_PROVIDER_load(NULL, "default");
    return JNI_VERSION_1_6;
}

static char *cstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* Java 字节数组的前 len 个字节(len 越界时取全部), 用 OPENSSL_free 释放 */
static unsigned char *bytes(JNIEnv *env, jbyteArray a, jint len, int *n) {
    if (a == NULL) return NULL;
    jsize m = (*env)->GetArrayLength(env, a);
    *n = (len > 0 && len < m) ? len : m;
    unsigned char *p = OPENSSL_malloc(*n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) p);
    return p;
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *p, int n) {
    if (p == NULL || n < 0) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

static unsigned char *readfile(JNIEnv *env, jstring name, int *n) {
    char *f = cstr(env, name);
    FILE *fp = f ? fopen(f, "rb") : NULL;
    free(f);
    if (fp == NULL) { fail(E_FILE); return NULL; }
    fseek(fp, 0, SEEK_END);
    *n = ftell(fp);
    rewind(fp);
    unsigned char *p = OPENSSL_malloc(*n + 1);
    if (fread(p, 1, *n, fp) != (size_t) *n) { OPENSSL_free(p); p = NULL; fail(E_FILE); }
    fclose(fp);
    return p;
}

static int writefile(JNIEnv *env, jstring name, const unsigned char *p, int n) {
    char *f = cstr(env, name);
    FILE *fp = f ? fopen(f, "wb") : NULL;
    free(f);
    if (fp == NULL) return fail(E_FILE);
    int ok = fwrite(p, 1, n, fp) == (size_t) n;
    return fclose(fp) == 0 && ok ? 0 : fail(E_FILE);
}

/* 证书: PEM 或 DER 数据 */
static X509 *certbytes(const unsigned char *p, int n) {
    if (p == NULL) { fail(E_ARG); return NULL; }
    BIO *b = BIO_new_mem_buf(p, n);
    X509 *x = PEM_read_bio_X509(b, NULL, NULL, NULL);
    BIO_free(b);
    if (x == NULL) x = d2i_X509(NULL, &p, n);
    if (x == NULL) fail(E_ARG);
    return x;
}

/* 证书: Java 字节数组中的 DER 数据 */
static X509 *certarray(JNIEnv *env, jbyteArray a, jint len) {
    int n = 0;
    unsigned char *p = bytes(env, a, len, &n);
    X509 *x = certbytes(p, n);
    OPENSSL_free(p);
    return x;
}

/* 证书: 文件, null 为已载入的证书; 用 X509_free 释放 */
static X509 *certfile(JNIEnv *env, jstring name) {
    if (name == NULL) {
        if (g_cert == NULL) { fail(E_NOSTART); return NULL; }
        X509_up_ref(g_cert);
        return g_cert;
    }
    int n;
    unsigned char *p = readfile(env, name, &n);
    if (p == NULL) return NULL;
    X509 *x = certbytes(p, n);
    OPENSSL_free(p);
    return x;
}

/* 公钥: pKeyData 中的 DER SubjectPublicKeyInfo, keyLen 为 0 时用已载入证书的公钥 */
static EVP_PKEY *pubkey(JNIEnv *env, jint keyLen, jbyteArray key) {
    EVP_PKEY *k = NULL;
    if (keyLen == 0 || key == NULL) {
        if (g_cert == NULL) { fail(E_NOSTART); return NULL; }
        k = X509_get0_pubkey(g_cert);
        EVP_PKEY_up_ref(k);
        return k;
    }
    int n;
    unsigned char *p = bytes(env, key, keyLen, &n);
    const unsigned char *q = p;
    k = d2i_PUBKEY(NULL, &q, n);
    OPENSSL_free(p);
    if (k == NULL) fail(E_ARG);
    return k;
}

/* 摘要算法: sMech 为 null 或 sha1 名时 SHA1, 为 md5 名时 MD5 */
static const EVP_MD *digest(JNIEnv *env, jstring mech, const char *sha1, const char *md5) {
    char *m = cstr(env, mech);
    const EVP_MD *d = m == NULL || !strcmp(m, sha1) ? EVP_sha1() : !strcmp(m, md5) ? EVP_md5() : NULL;
    free(m);
    if (d == NULL) fail(E_ARG);
    return d;
}

static const EVP_CIPHER *cipher(JNIEnv *env, jstring mech) {
    char *m = cstr(env, mech);
    const EVP_CIPHER *c = m == NULL || !strcmp(m, "DES") ? EVP_des_ecb()
        : !strcmp(m, "TRIBLEDES") ? EVP_des_ede3_ecb()
        : !strcmp(m, "RC2") ? EVP_rc2_ecb()
        : !strcmp(m, "RC4") ? EVP_rc4() : NULL;
    free(m);
    if (c == NULL) fail(E_ARG);
    return c;
}

static jbyteArray sign(JNIEnv *env, const unsigned char *p, int n, jstring mech) {
    const EVP_MD *d = digest(env, mech, "RSASHA1", "RSAMD5");
    if (d == NULL) return NULL;
    if (g_key == NULL) { fail(E_NOSTART); return NULL; }
    if (p == NULL) { fail(E_ARG); return NULL; }
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    size_t len = EVP_PKEY_get_size(g_key);
    unsigned char *s = OPENSSL_malloc(len);
    jbyteArray r = NULL;
    if (EVP_DigestSignInit(c, NULL, d, NULL, g_key) == 1 && EVP_DigestSign(c, s, &len, p, n) == 1)
        r = jbytes(env, s, len);
    else
        fail(E_CRYPTO);
    OPENSSL_free(s);
    EVP_MD_CTX_free(c);
    return r;
}

static jint verify(JNIEnv *env, const unsigned char *p, int n, jint sigLen, jbyteArray sig,
                   jint keyLen, jbyteArray key, jstring mech) {
    const EVP_MD *d = digest(env, mech, "RSASHA1", "RSAMD5");
    if (d == NULL) return g_err;
    if (p == NULL || sig == NULL) return fail(E_ARG);
    EVP_PKEY *k = pubkey(env, keyLen, key);
    if (k == NULL) return g_err;
    int sn;
    unsigned char *s = bytes(env, sig, sigLen, &sn);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    int ok = EVP_DigestVerifyInit(c, NULL, d, NULL, k) == 1 && EVP_DigestVerify(c, s, sn, p, n) == 1;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    OPENSSL_free(s);
    return ok ? 0 : fail(E_VERIFY);
}

/* RSA PKCS#1 v1.5 加密(enc=1)或解密; 释放 k */
static jbyteArray rsa(JNIEnv *env, EVP_PKEY *k, jint len, jbyteArray data, int enc) {
    if (k == NULL) return NULL;
    jbyteArray r = NULL;
    int n;
    unsigned char *p = bytes(env, data, len, &n);
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
    size_t on = EVP_PKEY_get_size(k);
    unsigned char *o = OPENSSL_malloc(on);
    if (p != NULL && (enc ? EVP_PKEY_encrypt_init(c) : EVP_PKEY_decrypt_init(c)) == 1
        && EVP_PKEY_CTX_set_rsa_padding(c, RSA_PKCS1_PADDING) == 1
        && (enc ? EVP_PKEY_encrypt(c, o, &on, p, n) : EVP_PKEY_decrypt(c, o, &on, p, n)) == 1)
        r = jbytes(env, o, on);
    else
        fail(p == NULL ? E_ARG : E_CRYPTO);
    OPENSSL_free(o);
    OPENSSL_free(p);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    return r;
}

/* 对称加密(enc=1)或解密, 分组密码用 PKCS#5 填充; 结果用 OPENSSL_free 释放 */
static unsigned char *crypt(JNIEnv *env, const unsigned char *p, int n, jint keyLen, jbyteArray key,
                            jstring mech, int enc, int *on) {
    const EVP_CIPHER *ci = cipher(env, mech);
    if (ci == NULL) return NULL;
    if (p == NULL || key == NULL) { fail(E_ARG); return NULL; }
    int kn, l1 = 0, l2 = 0;
    unsigned char *k = bytes(env, key, keyLen, &kn);
    unsigned char *o = OPENSSL_malloc(n + 2 * EVP_MAX_BLOCK_LENGTH);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = EVP_CipherInit_ex(c, ci, NULL, NULL, NULL, enc) == 1
        && EVP_CIPHER_CTX_set_key_length(c, kn) == 1
        && EVP_CipherInit_ex(c, NULL, NULL, k, NULL, enc) == 1
        && EVP_CipherUpdate(c, o, &l1, p, n) == 1
        && EVP_CipherFinal_ex(c, o + l1, &l2) == 1;
    EVP_CIPHER_CTX_free(c);
    OPENSSL_free(k);
    if (!ok) { OPENSSL_free(o); fail(E_CRYPTO); return NULL; }
    *on = l1 + l2;
    return o;
}

static jbyteArray cryptbytes(JNIEnv *env, jint len, jbyteArray data, jint keyLen, jbyteArray key,
                             jstring mech, int enc) {
    int n, on = 0;
    unsigned char *p = bytes(env, data, len, &n);
    unsigned char *o = crypt(env, p, n, keyLen, key, mech, enc, &on);
    jbyteArray r = jbytes(env, o, on);
    OPENSSL_free(p);
    OPENSSL_free(o);
    return r;
}

static jint cryptfile(JNIEnv *env, jstring in, jint keyLen, jbyteArray key, jstring out,
                      jstring mech, int enc) {
    int n, on = 0;
    unsigned char *p = readfile(env, in, &n);
    if (p == NULL) return g_err;
    unsigned char *o = crypt(env, p, n, keyLen, key, mech, enc, &on);
    int r = o == NULL ? g_err : writefile(env, out, o, on);
    OPENSSL_free(p);
    OPENSSL_free(o);
    return r;
}

/* HMAC 的值; 结果用 OPENSSL_free 释放 */
static unsigned char *hmac(JNIEnv *env, jint len, jbyteArray data, jint keyLen, jbyteArray key,
                           jstring mech, unsigned int *on) {
    const EVP_MD *d = digest(env, mech, "SHA1HMAC", "MD5HMAC");
    if (d == NULL) return NULL;
    if (data == NULL || key == NULL) { fail(E_ARG); return NULL; }
    int n, kn;
    unsigned char *p = bytes(env, data, len, &n), *k = bytes(env, key, keyLen, &kn);
    unsigned char *o = OPENSSL_malloc(EVP_MAX_MD_SIZE);
    if (HMAC(d, k, kn, p, n, o, on) == NULL) { OPENSSL_free(o); o = NULL; fail(E_CRYPTO); }
    OPENSSL_free(p);
    OPENSSL_free(k);
    return o;
}

/* 主题 DN, RFC 2253 格式; 释放 x */
static jstring subject(JNIEnv *env, X509 *x) {
    if (x == NULL) return NULL;
    BIO *b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, X509_get_subject_name(x), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    BIO_write(b, "", 1);
    char *s;
    BIO_get_mem_data(b, &s);
    jstring r = (*env)->NewStringUTF(env, s);
    BIO_free(b);
    X509_free(x);
    return r;
}

/* 公钥, DER SubjectPublicKeyInfo; 释放 x */
static jbyteArray spki(JNIEnv *env, X509 *x) {
    if (x == NULL) return NULL;
    unsigned char *p = NULL;
    int n = i2d_PUBKEY(X509_get0_pubkey(x), &p);
    jbyteArray r = jbytes(env, p, n);
    OPENSSL_free(p);
    X509_free(x);
    return r;
}

static jbyteArray heldcert(JNIEnv *env) {
    if (g_cert == NULL) { fail(E_NOSTART); return NULL; }
    unsigned char *p = NULL;
    int n = i2d_X509(g_cert, &p);
    jbyteArray r = jbytes(env, p, n);
    OPENSSL_free(p);
    return r;
}

/* LDAP v3 匿名查询 dn 条目的 userCertificate;binary; 用 ber_bvfree 释放 */
static struct berval *ldapcert(JNIEnv *env, jstring sDN, jstring host, jint port) {
    char *dn = cstr(env, sDN), *h = cstr(env, host), url[512];
    char *attrs[] = { "userCertificate;binary", NULL };
    int ver = LDAP_VERSION3, rc;
    struct timeval tv = { 10, 0 };
    LDAP *ld = NULL;
    LDAPMessage *res = NULL, *e = NULL;
    struct berval **v = NULL, *r = NULL;
    snprintf(url, sizeof url, "ldap://%s:%d", h ? h : "", (int) port);
    if (dn == NULL || h == NULL) fail(E_ARG);
    else if (ldap_initialize(&ld, url) != LDAP_SUCCESS) fail(E_LDAP);
    else {
        ldap_set_option(ld, LDAP_OPT_PROTOCOL_VERSION, &ver);
        ldap_set_option(ld, LDAP_OPT_NETWORK_TIMEOUT, &tv);
        rc = ldap_search_ext_s(ld, dn, LDAP_SCOPE_BASE, "(objectClass=*)", attrs, 0, NULL, NULL, &tv, 0, &res);
        if (rc == LDAP_SUCCESS && (e = ldap_first_entry(ld, res)) != NULL)
            v = ldap_get_values_len(ld, e, attrs[0]);
        if (v != NULL && v[0] != NULL) r = ber_bvdup(v[0]);
        else fail(rc == LDAP_SUCCESS || rc == LDAP_NO_SUCH_OBJECT ? E_NOCERT : E_LDAP);
        ldap_value_free_len(v);
        ldap_msgfree(res);
        ldap_unbind_ext_s(ld, NULL, NULL);
    }
    free(dn);
    free(h);
    return r;
}

static void unload(void) {
    EVP_PKEY_free(g_key);
    X509_free(g_cert);
    g_key = NULL;
    g_cert = NULL;
}

J(jint, ocerti_1start)(JNIEnv *env, jobject o, jstring p11lib, jstring libpass, jint slot, jint istoken,
                 jstring certfile, jstring passwd) {
    int n;
    unsigned char *p = readfile(env, certfile, &n);
    if (p == NULL) return g_err;
    const unsigned char *q = p;
    PKCS12 *pk = d2i_PKCS12(NULL, &q, n);
    char *pw = cstr(env, passwd);
    EVP_PKEY *k = NULL;
    X509 *x = NULL;
    int ok = pk != NULL && PKCS12_parse(pk, pw, &k, &x, NULL) == 1 && k != NULL && x != NULL;
    OPENSSL_free(p);
    free(pw);
    PKCS12_free(pk);
    if (!ok) {
        EVP_PKEY_free(k);
        X509_free(x);
        return fail(E_PASS);
    }
    unload();
    g_key = k;
    g_cert = x;
    g_err = E_OK;
    return 0;
}

J(jint, ocerti_1stop)(JNIEnv *env, jobject o) {
    unload();
    return 0;
}

J(jbyteArray, Sign)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key, jstring mech) {
    int n;
    unsigned char *p = bytes(env, data, len, &n);
    jbyteArray r = sign(env, p, n, mech);
    OPENSSL_free(p);
    return r;
}

J(jint, Verify)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint sigLen, jbyteArray sig,
          jint keyLen, jbyteArray key, jstring mech) {
    int n;
    unsigned char *p = bytes(env, data, len, &n);
    jint r = verify(env, p, n, sigLen, sig, keyLen, key, mech);
    OPENSSL_free(p);
    return r;
}

J(jbyteArray, BigFileSign)(JNIEnv *env, jobject o, jstring file, jint keyLen, jbyteArray key, jstring mech) {
    int n;
    unsigned char *p = readfile(env, file, &n);
    if (p == NULL) return NULL;
    jbyteArray r = sign(env, p, n, mech);
    OPENSSL_free(p);
    return r;
}

J(jint, BigFileVerify)(JNIEnv *env, jobject o, jstring file, jint sigLen, jbyteArray sig,
                 jint keyLen, jbyteArray key, jstring mech) {
    int n;
    unsigned char *p = readfile(env, file, &n);
    if (p == NULL) return g_err;
    jint r = verify(env, p, n, sigLen, sig, keyLen, key, mech);
    OPENSSL_free(p);
    return r;
}

J(jbyteArray, RSAEncrypt)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key, jstring mech) {
    return rsa(env, pubkey(env, keyLen, key), len, data, 1);
}

J(jbyteArray, RSADecrypt)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key, jstring mech) {
    if (g_key == NULL) { fail(E_NOSTART); return NULL; }
    EVP_PKEY_up_ref(g_key);
    return rsa(env, g_key, len, data, 0);
}

J(jbyteArray, Encrypt)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key, jstring mech) {
    return cryptbytes(env, len, data, keyLen, key, mech, 1);
}

J(jbyteArray, Decrypt)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key, jstring mech) {
    return cryptbytes(env, len, data, keyLen, key, mech, 0);
}

J(jint, BigFileEncrypt)(JNIEnv *env, jobject o, jstring in, jint keyLen, jbyteArray key, jstring out, jstring mech) {
    return cryptfile(env, in, keyLen, key, out, mech, 1);
}

J(jint, BigFileDecrypt)(JNIEnv *env, jobject o, jstring in, jint keyLen, jbyteArray key, jstring out, jstring mech) {
    return cryptfile(env, in, keyLen, key, out, mech, 0);
}

J(jbyteArray, GenHmac)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key, jstring mech) {
    unsigned int on = 0;
    unsigned char *m = hmac(env, len, data, keyLen, key, mech, &on);
    jbyteArray r = jbytes(env, m, on);
    OPENSSL_free(m);
    return r;
}

J(jint, VerifyHmac)(JNIEnv *env, jobject o, jint len, jbyteArray data, jint keyLen, jbyteArray key,
              jint macLen, jbyteArray mac, jstring mech) {
    unsigned int on = 0;
    int n = 0;
    unsigned char *m = hmac(env, len, data, keyLen, key, mech, &on);
    unsigned char *given = bytes(env, mac, macLen, &n);
    int r = m == NULL ? g_err : given != NULL && n == (int) on && CRYPTO_memcmp(m, given, on) == 0 ? 0 : fail(E_VERIFY);
    OPENSSL_free(m);
    OPENSSL_free(given);
    return r;
}

J(jstring, GetDN)(JNIEnv *env, jobject o, jstring file) {
    return subject(env, certfile(env, file));
}

J(jstring, GetDNByCS)(JNIEnv *env, jobject o, jint len, jbyteArray cert) {
    return subject(env, certarray(env, cert, len));
}

J(jbyteArray, GetKeyFromCert)(JNIEnv *env, jobject o, jstring file) {
    return spki(env, certfile(env, file));
}

J(jbyteArray, GetKeyFromCertByCS)(JNIEnv *env, jobject o, jint len, jbyteArray cert) {
    return spki(env, certarray(env, cert, len));
}

J(jint, IfCertInLDAPByDN)(JNIEnv *env, jobject o, jstring dn, jstring host, jint port) {
    struct berval *c = ldapcert(env, dn, host, port);
    if (c == NULL) return g_err;
    ber_bvfree(c);
    return 0;
}

J(jbyteArray, GetCertificate)(JNIEnv *env, jobject o, jstring dn, jstring host, jint port, jstring file) {
    struct berval *c = ldapcert(env, dn, host, port);
    if (c == NULL) return NULL;
    jbyteArray r = NULL;
    if (file == NULL || writefile(env, file, (unsigned char *) c->bv_val, c->bv_len) == 0)
        r = jbytes(env, (unsigned char *) c->bv_val, c->bv_len);
    ber_bvfree(c);
    return r;
}

J(jbyteArray, GenerateKey)(JNIEnv *env, jobject o, jstring mech) {
    const EVP_CIPHER *c = cipher(env, mech);
    if (c == NULL) return NULL;
    unsigned char k[EVP_MAX_KEY_LENGTH];
    int n = EVP_CIPHER_get_key_length(c);
    if (RAND_bytes(k, n) != 1) { fail(E_CRYPTO); return NULL; }
    return jbytes(env, k, n);
}

J(jbyteArray, GenerateKeyByPass)(JNIEnv *env, jobject o, jstring pass) {
    char *s = cstr(env, pass);
    if (s == NULL) { fail(E_ARG); return NULL; }
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int n;
    EVP_Digest(s, strlen(s), md, &n, EVP_sha1(), NULL);
    free(s);
    return jbytes(env, md, 8);
}

J(jbyteArray, getSignCert)(JNIEnv *env, jobject o) {
    return heldcert(env);
}

J(jbyteArray, getEncryptCert)(JNIEnv *env, jobject o) {
    return heldcert(env);
}

J(jstring, getExpire)(JNIEnv *env, jobject o) {
    struct tm t;
    char s[40];
    if (g_cert == NULL) { fail(E_NOSTART); return NULL; }
    if (ASN1_TIME_to_tm(X509_get0_notAfter(g_cert), &t) != 1) { fail(E_CRYPTO); return NULL; }
    snprintf(s, sizeof s, "%04d-%02d-%02d", t.tm_year + 1900, t.tm_mon + 1, t.tm_mday);
    return (*env)->NewStringUTF(env, s);
}

J(jstring, ocerti_1geterrmsg)(JNIEnv *env, jobject o, jint code) {
    int n = sizeof ERRMSG / sizeof ERRMSG[0];
    return (*env)->NewStringUTF(env, code >= 0 && code < n ? ERRMSG[code] : "unknown error");
}

J(jint, ocerti_1getErrCode)(JNIEnv *env, jobject o) {
    return g_err;
}
