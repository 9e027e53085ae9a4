/*
 * Stand-in for the vendor's native idreader library, which IDReader and TpNfc load and which
 * can't be had here. It keeps the reader descriptors, the service folder and the API server
 * addresses, and plays the USB card reader (a device, not rebuilt): the card lying on the reader
 * is the file card.txt in the folder ServiceStart was given. Every call that needs the vendor's
 * API server (accounts, licences, orders, bindings, records) reaches a sign-in, licence and
 * billing service that is not rebuilt either: it is refused, with no network.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static int hid_fd = -1;
static int sdt_fd = -1;
static char *service_dir;
static char *app_path;
static char *api_server[2];

static void keep(char **slot, JNIEnv *env, jstring value) {
    free(*slot);
    *slot = NULL;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        *slot = strdup(text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
}

static int valid_fd(int fd) {
    return fd >= 0 && fcntl(fd, F_GETFD) != -1 ? fd : -1;
}

/* Appends text to out as the inside of a JSON string; 4-byte UTF-8 becomes a surrogate pair. */
static void escape(char *out, size_t size, const char *text) {
    size_t n = strlen(out);
    const unsigned char *p = (const unsigned char *) text;
    for (; *p != 0 && n + 13 < size; p++) {
        if (*p == '"' || *p == '\\') {
            n += sprintf(out + n, "\\%c", *p);
        } else if (*p < 0x20) {
            n += sprintf(out + n, "\\u%04x", *p);
        } else if (*p >= 0xf0 && p[1] && p[2] && p[3]) {
            unsigned long c = ((p[0] & 0x07UL) << 18 | (p[1] & 0x3fUL) << 12
                               | (p[2] & 0x3fUL) << 6 | (p[3] & 0x3fUL)) - 0x10000;
            n += sprintf(out + n, "\\u%04lx\\u%04lx", 0xd800 + (c >> 10), 0xdc00 + (c & 0x3ff));
            p += 3;
        } else {
            out[n++] = (char) *p;
            out[n] = 0;
        }
    }
}

/* Copies the string value of "key" in a flat JSON request, as written, or "" when it is absent. */
static void field(const char *json, const char *key, char *out, size_t size) {
    char quoted[64];
    size_t n = 0;
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *p = strstr(json, quoted);
    out[0] = 0;
    if (p == NULL) return;
    p += strlen(quoted);
    while (*p == ' ' || *p == ':') p++;
    if (*p++ != '"') return;
    while (*p != 0 && *p != '"' && n + 2 < size) {
        if (*p == '\\') out[n++] = *p++;
        out[n++] = *p++;
    }
    out[n] = 0;
}

static char *read_card(void) {
    char path[4096];
    if (service_dir == NULL) return NULL;
    snprintf(path, sizeof path, "%s/card.txt", service_dir);
    FILE *file = fopen(path, "rb");
    if (file == NULL) return NULL;
    char *text = calloc(65536, 1);
    fread(text, 1, 65535, file);
    fclose(file);
    return text;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_SetHidFD(JNIEnv *env, jclass cls, jint fd) {
    hid_fd = fd;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_SetSdtFD(JNIEnv *env, jclass cls, jint fd) {
    sdt_fd = fd;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_CheckHidFD(JNIEnv *env, jclass cls) {
    return valid_fd(hid_fd);
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_CheckSdtFD(JNIEnv *env, jclass cls) {
    return valid_fd(sdt_fd);
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_ServiceStart(JNIEnv *env, jclass cls, jstring param) {
    keep(&service_dir, env, param);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_IDReader_ServiceStop(JNIEnv *env, jclass cls) {
    keep(&service_dir, env, NULL);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pritanor_IDReader_WebSocketAPI(JNIEnv *env, jobject self, jstring request) {
    char module[256], msgid[256], function[256], reply[140000];
    const char *text = (*env)->GetStringUTFChars(env, request, NULL);
    field(text, "module", module, sizeof module);
    field(text, "msgid", msgid, sizeof msgid);
    field(text, "function", function, sizeof function);
    (*env)->ReleaseStringUTFChars(env, request, text);
    int n = snprintf(reply, sizeof reply, "{\"module\":\"%s\",\"msgid\":\"%s\",\"function\":\"%s\",",
                     module, msgid, function);
    char *tail = reply + n;

    int fd = valid_fd(hid_fd) >= 0 ? hid_fd : valid_fd(sdt_fd);
    struct stat st;
    char *card = NULL;
    if (fd < 0 || fstat(fd, &st) != 0) {
        strcpy(tail, "\"errorMsg\":\"reader not connected\",\"ret\":2}");
    } else if (strcmp(function, "getsam") == 0) {
        sprintf(tail, "\"ret\":0,\"data\":{\"samid\":\"%08lx-%08lx\"}}",
                (unsigned long) st.st_rdev, (unsigned long) st.st_ino);
    } else if (strcmp(function, "findcard") != 0 && strcmp(function, "selectcard") != 0
               && strcmp(function, "readcard") != 0) {
        strcpy(tail, "\"errorMsg\":\"unknown function\",\"ret\":3}");
    } else if ((card = read_card()) == NULL) {
        strcpy(tail, "\"errorMsg\":\"no card on the reader\",\"ret\":1}");
    } else if (strcmp(function, "readcard") == 0) {
        strcpy(tail, "\"ret\":0,\"data\":{\"text\":\"");
        escape(reply, sizeof reply - 3, card);
        strcat(reply, "\"}}");
    } else {
        strcpy(tail, "\"ret\":0}");
    }
    free(card);
    return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jint JNICALL Java_com_pritanor_TpNfc_Init(JNIEnv *env, jclass cls, jstring path) {
    keep(&app_path, env, path);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pritanor_TpNfc_SetApiServer(JNIEnv *env, jclass cls, jint lan0_wlan1, jstring ip) {
    if (lan0_wlan1 != 0 && lan0_wlan1 != 1) return -1;
    keep(&api_server[lan0_wlan1], env, ip);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_GetApiServer(JNIEnv *env, jclass cls, jint type) {
    const char *server = type == 0 || type == 1 ? api_server[type] : NULL;
    return (*env)->NewStringUTF(env, server != NULL ? server : "");
}

/* Ends a reply begun with head by an errorMsg from why, whose %s becomes the API server. */
static jstring refusal(JNIEnv *env, const char *head, const char *why) {
    char reply[1024], text[512];
    snprintf(text, sizeof text, why, api_server[0] != NULL ? api_server[0] : "(unset)");
    snprintf(reply, sizeof reply, "%s\"errorMsg\":\"", head);
    escape(reply, sizeof reply - 3, text);
    strcat(reply, "\"}");
    return (*env)->NewStringUTF(env, reply);
}

static jstring refuse(JNIEnv *env, const char *call) {
    char why[128];
    snprintf(why, sizeof why, "%s refused: the API server %%s is not reachable from this stand-in", call);
    return refusal(env, "{\"ret\":-1,", why);
}

#define REFUSE(name, ...) \
    JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) { \
        return refuse(env, #name); \
    }

REFUSE(AddClient, jint server_port, jint request_count)
REFUSE(ClientInfo)
REFUSE(ClientID)
REFUSE(Login, jstring username, jstring password)
REFUSE(UserInfo)
REFUSE(UserUnregister, jstring username, jstring password)
REFUSE(Logout)
REFUSE(PlaceOrder, jint product_id, jint count)
REFUSE(UserClientInfo, jstring username)
REFUSE(GetOrder, jstring begin_date, jstring end_date, jint order_state)
REFUSE(RefundRequest, jstring order_card)
REFUSE(GetVerifyImage)
REFUSE(SendVerifyMessage, jstring verify_id, jstring verify_code)
REFUSE(SendBindRequest, jstring device_id, jstring username)
REFUSE(BindRequestList)
REFUSE(Bind, jstring request_id, jstring device_id, jstring username)
REFUSE(Unbind, jstring device_id, jstring username)
REFUSE(RenewClientSecret)
REFUSE(RenewClientExpire, jstring device_id, jint months, jint dispid)
REFUSE(GetUserRecord, jstring card, jstring secret, jstring user_data, jint record_type)
REFUSE(GetRecord, jstring card, jstring secret, jstring user_data, jint record_type)
REFUSE(GetClientRecord, jstring begin_date, jstring end_date, jint record_type)
REFUSE(SaveUserRecord, jstring card, jstring secret, jstring user_data, jstring user_info)
REFUSE(SaveRecord, jstring card, jstring secret, jstring user_data)
REFUSE(UpdateRecordRemarks, jint id, jstring user_data, jstring user_info)
REFUSE(DeleteRecord, jint id, jstring user_data)

/* Reads the tag's id through the NfcB object; decoding the card needs the API server, so the
 * readcard reply carries the id and refuses. A Java exception on the way is left pending. */
JNIEXPORT jstring JNICALL Java_com_pritanor_TpNfc_LocalNfcRead(JNIEnv *env, jobject self, jobject nfc) {
    jclass nfc_class = (*env)->GetObjectClass(env, nfc);
    jmethodID get_tag = (*env)->GetMethodID(env, nfc_class, "getTag", "()Landroid/nfc/Tag;");
    jobject tag = (*env)->CallObjectMethod(env, nfc, get_tag);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass tag_class = (*env)->GetObjectClass(env, tag);
    jmethodID get_id = (*env)->GetMethodID(env, tag_class, "getId", "()[B");
    jbyteArray id = (*env)->CallObjectMethod(env, tag, get_id);
    if ((*env)->ExceptionCheck(env)) return NULL;

    char hex[512] = "";
    jsize length = id != NULL ? (*env)->GetArrayLength(env, id) : 0;
    jbyte bytes[255];
    if (length > 255) length = 255;
    if (length > 0) (*env)->GetByteArrayRegion(env, id, 0, length, bytes);
    for (jsize i = 0; i < length; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);

    char head[640];
    snprintf(head, sizeof head,
             "{\"module\":\"idcard\",\"function\":\"readcard\",\"ret\":-1,\"data\":{\"id\":\"%s\"},", hex);
    return refusal(env, head, "decoding the card needs the API server %s, which is not reachable from this stand-in");
}
