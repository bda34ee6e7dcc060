/*
 * The native side of JniWhisperNativeBinding (library whisper_jni), written against the public C
 * API of whisper.cpp (whisper.h). A handle is a process-wide number for one loaded whisper context;
 * 0 is never a handle. Each handle keeps its own last error; a failure with no handle (a failed
 * create, an unknown handle) is kept per thread and read back through handle 0. JSON comes in as
 * WhisperRuntimeOptions.toJson() and WhisperTranscriptionPolicy.toOptionsJson() write it (every
 * key optional) and goes out as WhisperNativePayloadCodec and WhisperRuntimeInfoPayloadCodec read
 * it. One lock guards the handle table and every call into whisper, since a context must not be
 * used by two threads at once.
 */
#include <jni.h>

#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "whisper.h"

#define ERROR_CAPACITY 512
#define SMOKE_TEST_SAMPLES WHISPER_SAMPLE_RATE

struct handle_entry {
    jlong id;
    struct whisper_context *ctx;
    char requested_backend[32];
    char effective_backend[32];
    int gpu_device;
    bool flash_attention;
    bool cpu_fallback_allowed;
    bool cpu_fallback_used;
    char last_error[ERROR_CAPACITY];
    struct handle_entry *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct handle_entry *handles = NULL;
static jlong next_id = 1;
static __thread char thread_error[ERROR_CAPACITY];

/* ---- errors ---- */

static void set_error(struct handle_entry *entry, const char *format, ...) {
    char *target = entry != NULL ? entry->last_error : thread_error;
    va_list args;
    va_start(args, format);
    vsnprintf(target, ERROR_CAPACITY, format, args);
    va_end(args);
}

static struct handle_entry *find_handle(jlong id) {
    for (struct handle_entry *entry = handles; entry != NULL; entry = entry->next) {
        if (entry->id == id) return entry;
    }
    return NULL;
}

/* Looks a handle up; an unknown one leaves its error on the thread. */
static struct handle_entry *require_handle(jlong id) {
    struct handle_entry *entry = find_handle(id);
    if (entry == NULL) set_error(NULL, "Unknown whisper context handle: %lld", (long long)id);
    return entry;
}

/* ---- reading JSON: flat objects, every key optional ---- */

static const char *skip_space(const char *p) {
    while (*p != '\0' && isspace((unsigned char)*p)) p++;
    return p;
}

static const char *skip_string(const char *p) {
    for (p++; *p != '\0' && *p != '"'; p++) {
        if (*p == '\\' && p[1] != '\0') p++;
    }
    return *p == '"' ? p + 1 : p;
}

static const char *skip_value(const char *p) {
    p = skip_space(p);
    if (*p == '"') return skip_string(p);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (*p != '\0') {
            if (*p == '"') {
                p = skip_string(p);
                continue;
            }
            if (*p == '{' || *p == '[') depth++;
            if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
            p++;
        }
        return p;
    }
    while (*p != '\0' && *p != ',' && *p != '}' && *p != ']' && !isspace((unsigned char)*p)) p++;
    return p;
}

/* The value of a top-level key, or NULL when the key is absent, null or the JSON is NULL. */
static const char *json_value(const char *json, const char *key) {
    if (json == NULL) return NULL;
    const char *p = skip_space(json);
    if (*p != '{') return NULL;
    p++;
    size_t key_length = strlen(key);
    while (*(p = skip_space(p)) == '"') {
        const char *name = p + 1;
        p = skip_string(p);
        bool match = (size_t)(p - 1 - name) == key_length && strncmp(name, key, key_length) == 0;
        p = skip_space(p);
        if (*p != ':') return NULL;
        p = skip_space(p + 1);
        if (match) return strncmp(p, "null", 4) == 0 ? NULL : p;
        p = skip_space(skip_value(p));
        if (*p != ',') return NULL;
        p++;
    }
    return NULL;
}

static void append_utf8(char **out, const char *end, unsigned int code) {
    char bytes[4];
    int n = 0;
    if (code < 0x80) {
        bytes[n++] = (char)code;
    } else if (code < 0x800) {
        bytes[n++] = (char)(0xC0 | (code >> 6));
        bytes[n++] = (char)(0x80 | (code & 0x3F));
    } else {
        bytes[n++] = (char)(0xE0 | (code >> 12));
        bytes[n++] = (char)(0x80 | ((code >> 6) & 0x3F));
        bytes[n++] = (char)(0x80 | (code & 0x3F));
    }
    for (int i = 0; i < n && *out < end; i++) *(*out)++ = bytes[i];
}

/* Copies a JSON string value into buffer (escapes decoded; \u outside the BMP is not needed for
 * the keys read here). False when the key is absent or not a string. */
static bool json_string(const char *json, const char *key, char *buffer, size_t capacity) {
    const char *p = json_value(json, key);
    if (p == NULL || *p != '"' || capacity == 0) return false;
    char *out = buffer;
    const char *end = buffer + capacity - 1;
    for (p++; *p != '\0' && *p != '"' && out < end; p++) {
        if (*p != '\\') {
            *out++ = *p;
            continue;
        }
        p++;
        switch (*p) {
            case 'n': *out++ = '\n'; break;
            case 't': *out++ = '\t'; break;
            case 'r': *out++ = '\r'; break;
            case 'b': *out++ = '\b'; break;
            case 'f': *out++ = '\f'; break;
            case 'u': {
                unsigned int code = 0;
                if (sscanf(p + 1, "%4x", &code) == 1 && strlen(p + 1) >= 4) p += 4;
                append_utf8(&out, end, code);
                break;
            }
            case '\0': p--; break;
            default: *out++ = *p; break;
        }
    }
    *out = '\0';
    return true;
}

static bool json_bool(const char *json, const char *key, bool fallback) {
    const char *p = json_value(json, key);
    if (p != NULL && strncmp(p, "true", 4) == 0) return true;
    if (p != NULL && strncmp(p, "false", 5) == 0) return false;
    return fallback;
}

static int json_int(const char *json, const char *key, int fallback) {
    const char *p = json_value(json, key);
    char *end = NULL;
    long value = p != NULL ? strtol(p, &end, 10) : 0;
    return p != NULL && end != p ? (int)value : fallback;
}

/* ---- writing JSON: ASCII only, so the text survives NewStringUTF unchanged ---- */

struct text_buffer {
    char *data;
    size_t length;
    size_t capacity;
    bool failed;
};

static void append(struct text_buffer *buffer, const char *format, ...) {
    if (buffer->failed) return;
    for (;;) {
        size_t room = buffer->capacity - buffer->length;
        va_list args;
        va_start(args, format);
        int written = vsnprintf(buffer->data == NULL ? NULL : buffer->data + buffer->length, room, format, args);
        va_end(args);
        if (written < 0) {
            buffer->failed = true;
            return;
        }
        if ((size_t)written < room) {
            buffer->length += (size_t)written;
            return;
        }
        size_t capacity = (buffer->capacity + (size_t)written + 1) * 2;
        char *grown = realloc(buffer->data, capacity);
        if (grown == NULL) {
            buffer->failed = true;
            return;
        }
        buffer->data = grown;
        buffer->capacity = capacity;
    }
}

/* Decodes one UTF-8 sequence; a malformed one yields U+FFFD and consumes one byte. */
static unsigned int next_code_point(const unsigned char **p) {
    const unsigned char *s = *p;
    unsigned int code;
    int extra;
    if (s[0] < 0x80) {
        *p = s + 1;
        return s[0];
    } else if ((s[0] & 0xE0) == 0xC0) {
        code = s[0] & 0x1F;
        extra = 1;
    } else if ((s[0] & 0xF0) == 0xE0) {
        code = s[0] & 0x0F;
        extra = 2;
    } else if ((s[0] & 0xF8) == 0xF0) {
        code = s[0] & 0x07;
        extra = 3;
    } else {
        *p = s + 1;
        return 0xFFFD;
    }
    for (int i = 1; i <= extra; i++) {
        if ((s[i] & 0xC0) != 0x80) {
            *p = s + 1;
            return 0xFFFD;
        }
        code = (code << 6) | (s[i] & 0x3F);
    }
    *p = s + extra + 1;
    return code > 0x10FFFF ? 0xFFFD : code;
}

static void append_json_string(struct text_buffer *buffer, const char *text) {
    append(buffer, "\"");
    const unsigned char *p = (const unsigned char *)(text != NULL ? text : "");
    while (*p != '\0') {
        unsigned int code = next_code_point(&p);
        if (code == '"' || code == '\\') {
            append(buffer, "\\%c", (char)code);
        } else if (code >= 0x20 && code < 0x7F) {
            append(buffer, "%c", (char)code);
        } else if (code > 0xFFFF) {
            code -= 0x10000;
            append(buffer, "\\u%04x\\u%04x", 0xD800 + (code >> 10), 0xDC00 + (code & 0x3FF));
        } else {
            append(buffer, "\\u%04x", code);
        }
    }
    append(buffer, "\"");
}

/* ---- backends ---- */

/* whisper.cpp names a backend it was built with as its own "NAME : ..." section of the system
 * info, or as "NAME = 1". */
static bool backend_compiled(const char *backend) {
    if (strcmp(backend, "CPU") == 0) return true;
    const char *info = whisper_print_system_info();
    const char *token = strcmp(backend, "CORE_ML") == 0 ? "COREML" : strcmp(backend, "ROCM") == 0 ? "HIP" : backend;
    char section[40];
    char enabled[40];
    snprintf(section, sizeof(section), "%s : ", token);
    snprintf(enabled, sizeof(enabled), "%s = 1", token);
    return info != NULL && (strstr(info, section) != NULL || strstr(info, enabled) != NULL);
}

static const char *const accelerators[] = {"CUDA", "METAL", "VULKAN", "CORE_ML", "OPENVINO", "ROCM"};
#define N_ACCELERATORS ((int)(sizeof(accelerators) / sizeof(accelerators[0])))

static void append_compiled_backends(struct text_buffer *buffer) {
    append(buffer, "CPU");
    for (int i = 0; i < N_ACCELERATORS; i++) {
        if (backend_compiled(accelerators[i])) append(buffer, ",%s", accelerators[i]);
    }
}

/* The backend a request resolves to in this build, or NULL when it is not built in. GPU and AUTO
 * take the first accelerator built in; AUTO settles for the CPU. */
static const char *resolve_backend(const char *requested) {
    if (strcmp(requested, "GPU") == 0 || strcmp(requested, "AUTO") == 0) {
        for (int i = 0; i < N_ACCELERATORS; i++) {
            if (backend_compiled(accelerators[i])) return accelerators[i];
        }
        return strcmp(requested, "AUTO") == 0 ? "CPU" : NULL;
    }
    return backend_compiled(requested) ? requested : NULL;
}

/* ---- audio ---- */

static uint32_t read_u32(const unsigned char *p) {
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static uint16_t read_u16(const unsigned char *p) { return (uint16_t)(p[0] | (p[1] << 8)); }

/* Reads a 16 kHz mono WAV file (16-bit PCM or 32-bit float) into float samples in [-1, 1]. */
static float *read_wav(const char *path, int *n_samples, char *error, size_t error_capacity) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        snprintf(error, error_capacity, "Cannot open audio file: %s", path);
        return NULL;
    }
    unsigned char header[12];
    unsigned char chunk[8];
    unsigned char format[40];
    int format_code = 0, channels = 0, bits = 0;
    long sample_rate = 0;
    bool have_format = false;
    float *samples = NULL;
    if (fread(header, 1, 12, file) != 12 || memcmp(header, "RIFF", 4) != 0 || memcmp(header + 8, "WAVE", 4) != 0) {
        snprintf(error, error_capacity, "Not a RIFF/WAVE file: %s", path);
        goto done;
    }
    while (fread(chunk, 1, 8, file) == 8) {
        uint32_t size = read_u32(chunk + 4);
        if (memcmp(chunk, "fmt ", 4) == 0) {
            size_t wanted = size < sizeof(format) ? size : sizeof(format);
            if (size < 16 || fread(format, 1, wanted, file) != wanted) break;
            format_code = read_u16(format);
            if (format_code == 0xFFFE && size >= 26) format_code = read_u16(format + 24);
            channels = read_u16(format + 2);
            sample_rate = (long)read_u32(format + 4);
            bits = read_u16(format + 14);
            have_format = true;
            if (fseek(file, (long)(size - wanted + (size & 1)), SEEK_CUR) != 0) break;
        } else if (memcmp(chunk, "data", 4) == 0) {
            if (!have_format) break;
            if (sample_rate != WHISPER_SAMPLE_RATE || channels != 1 ||
                !((format_code == 1 && bits == 16) || (format_code == 3 && bits == 32))) {
                snprintf(error, error_capacity,
                         "Audio must be 16 kHz mono 16-bit PCM or 32-bit float WAV (got %ld Hz, %d channels, %d-bit format %d): %s",
                         sample_rate, channels, bits, format_code, path);
                goto done;
            }
            int bytes_per_sample = bits / 8;
            unsigned char *raw = malloc(size > 0 ? size : 1);
            size_t got = raw != NULL ? fread(raw, 1, size, file) : 0;
            size_t count = got / (size_t)bytes_per_sample;
            samples = raw != NULL ? malloc((count > 0 ? count : 1) * sizeof(float)) : NULL;
            if (samples == NULL) {
                snprintf(error, error_capacity, "Out of memory reading %s", path);
            } else {
                for (size_t i = 0; i < count; i++) {
                    const unsigned char *p = raw + i * (size_t)bytes_per_sample;
                    if (format_code == 1) {
                        samples[i] = (float)(int16_t)read_u16(p) / 32768.0f;
                    } else {
                        uint32_t bitsValue = read_u32(p);
                        memcpy(&samples[i], &bitsValue, sizeof(float));
                    }
                }
                *n_samples = (int)count;
            }
            free(raw);
            goto done;
        } else if (fseek(file, (long)size + (long)(size & 1), SEEK_CUR) != 0) {
            break;
        }
    }
    snprintf(error, error_capacity, "WAV file has no readable fmt/data chunks: %s", path);
done:
    fclose(file);
    return samples;
}

/* ---- JNI ---- */

static char *copy_jstring(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return NULL;
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jstring to_jstring(JNIEnv *env, struct text_buffer *buffer) {
    jstring result = buffer->failed || buffer->data == NULL ? NULL : (*env)->NewStringUTF(env, buffer->data);
    free(buffer->data);
    if (result == NULL && !(*env)->ExceptionCheck(env)) {
        jclass error = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (error != NULL) (*env)->ThrowNew(env, error, "whisper_jni could not build its reply");
    }
    return result;
}

JNIEXPORT jlong JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeCreateContext(
    JNIEnv *env, jobject self, jstring model_path, jstring runtime_options_json) {
    (void)self;
    char *path = copy_jstring(env, model_path);
    char *options = copy_jstring(env, runtime_options_json);
    char requested[32] = "CPU";
    json_string(options, "requested_backend", requested, sizeof(requested));
    for (char *c = requested; *c != '\0'; c++) *c = (char)toupper((unsigned char)*c);
    bool allow_fallback = json_bool(options, "allow_cpu_fallback", true);
    struct whisper_context_params params = whisper_context_default_params();
    params.gpu_device = json_int(options, "gpu_device", 0);
    params.flash_attn = json_bool(options, "flash_attention", false);
    jlong id = 0;

    pthread_mutex_lock(&lock);
    const char *effective = resolve_backend(requested);
    bool fallback_used = false;
    if (path == NULL) {
        set_error(NULL, "Model path is missing");
        goto done;
    }
    if (effective == NULL) {
        /* not a fallback case: the caller decides whether to ask again for the CPU */
        struct text_buffer built = {0};
        append_compiled_backends(&built);
        set_error(NULL, "Backend %s is not built into whisper_jni (built in: %s)", requested,
                  built.data != NULL ? built.data : "CPU");
        free(built.data);
        goto done;
    }
    params.use_gpu = strcmp(effective, "CPU") != 0;
    struct whisper_context *ctx = whisper_init_from_file_with_params(path, params);
    /* a backend that is built in but fails to start falls back here when that is allowed */
    if (ctx == NULL && params.use_gpu && allow_fallback) {
        params.use_gpu = false;
        effective = "CPU";
        fallback_used = true;
        ctx = whisper_init_from_file_with_params(path, params);
    }
    if (ctx == NULL) {
        set_error(NULL, "Failed to load whisper model from %s", path);
        goto done;
    }
    struct handle_entry *entry = calloc(1, sizeof(*entry));
    if (entry == NULL) {
        whisper_free(ctx);
        set_error(NULL, "Out of memory creating a whisper context");
        goto done;
    }
    entry->id = next_id++;
    entry->ctx = ctx;
    snprintf(entry->requested_backend, sizeof(entry->requested_backend), "%s", requested);
    snprintf(entry->effective_backend, sizeof(entry->effective_backend), "%s", effective);
    entry->gpu_device = params.gpu_device;
    entry->flash_attention = params.flash_attn;
    entry->cpu_fallback_allowed = allow_fallback;
    entry->cpu_fallback_used = fallback_used;
    entry->next = handles;
    handles = entry;
    thread_error[0] = '\0';
    id = entry->id;
done:
    pthread_mutex_unlock(&lock);
    free(path);
    free(options);
    return id;
}

static void destroy_entry(struct handle_entry *entry) {
    whisper_free(entry->ctx);
    free(entry);
}

JNIEXPORT void JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeDestroyContext(
    JNIEnv *env, jobject self, jlong handle) {
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    for (struct handle_entry **link = &handles; *link != NULL; link = &(*link)->next) {
        if ((*link)->id == handle) {
            struct handle_entry *entry = *link;
            *link = entry->next;
            destroy_entry(entry);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

static struct whisper_full_params quiet_params(void) {
    struct whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    params.print_special = false;
    params.print_progress = false;
    params.print_realtime = false;
    params.print_timestamps = false;
    params.translate = false;
    params.no_timestamps = false;
    return params;
}

/* Runs the model over one second of silence: the context must decode without an error. */
JNIEXPORT jboolean JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeRunSmokeTest(
    JNIEnv *env, jobject self, jlong handle) {
    (void)env;
    (void)self;
    bool ok = false;
    float *silence = calloc(SMOKE_TEST_SAMPLES, sizeof(float));
    pthread_mutex_lock(&lock);
    struct handle_entry *entry = require_handle(handle);
    if (entry != NULL && silence == NULL) {
        set_error(entry, "Out of memory for the smoke test");
    } else if (entry != NULL) {
        struct whisper_full_params params = quiet_params();
        params.language = "auto";
        int status = whisper_full(entry->ctx, params, silence, SMOKE_TEST_SAMPLES);
        ok = status == 0;
        if (!ok) set_error(entry, "Smoke test failed: whisper_full returned %d", status);
    }
    pthread_mutex_unlock(&lock);
    free(silence);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeRuntimeInfo(
    JNIEnv *env, jobject self, jlong handle) {
    (void)self;
    struct text_buffer buffer = {0};
    pthread_mutex_lock(&lock);
    struct handle_entry *entry = require_handle(handle);
    if (entry == NULL) {
        pthread_mutex_unlock(&lock);
        jclass error = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (error != NULL) (*env)->ThrowNew(env, error, thread_error);
        return NULL;
    }
    append(&buffer, "{\"compiled_backends\":\"");
    append_compiled_backends(&buffer);
    append(&buffer, "\",\"native_build_id\":");
    append_json_string(&buffer, "whisper_jni " __DATE__ " " __TIME__);
    append(&buffer, ",\"requested_backend\":");
    append_json_string(&buffer, entry->requested_backend);
    append(&buffer, ",\"effective_backend\":");
    append_json_string(&buffer, entry->effective_backend);
    append(&buffer, ",\"gpu_device\":%d,\"flash_attention\":%s,\"cpu_fallback_allowed\":%s,\"cpu_fallback_used\":%s",
           entry->gpu_device, entry->flash_attention ? "true" : "false",
           entry->cpu_fallback_allowed ? "true" : "false", entry->cpu_fallback_used ? "true" : "false");
    append(&buffer, "}");
    pthread_mutex_unlock(&lock);
    return to_jstring(env, &buffer);
}

static void append_error_result(struct text_buffer *buffer, const char *error) {
    append(buffer, "{\"text\":\"\",\"segments\":[],\"engine_metadata\":{\"error\":");
    append_json_string(buffer, error);
    append(buffer, "}}");
}

/* Options (WhisperTranscriptionPolicy): mode AUTO_TRANSCRIBE, FORCED_LANGUAGE or DETECT_ONLY,
 * requested_language, fallback_enabled (whisper's temperature fallback). Without options, a
 * language hint other than "auto" forces that language. */
JNIEXPORT jstring JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeTranscribeFile(
    JNIEnv *env, jobject self, jlong handle, jstring audio_path, jstring language_hint, jstring options_json) {
    (void)self;
    char *path = copy_jstring(env, audio_path);
    char *hint = copy_jstring(env, language_hint);
    char *options = copy_jstring(env, options_json);
    char mode[32] = "AUTO_TRANSCRIBE";
    char language[16] = "";
    bool have_mode = json_string(options, "mode", mode, sizeof(mode));
    if (!json_string(options, "requested_language", language, sizeof(language)) && !have_mode && hint != NULL) {
        snprintf(language, sizeof(language), "%s", hint);
        if (language[0] != '\0' && strcmp(language, "auto") != 0) snprintf(mode, sizeof(mode), "FORCED_LANGUAGE");
    }
    bool detect_only = strcmp(mode, "DETECT_ONLY") == 0;
    bool forced = strcmp(mode, "FORCED_LANGUAGE") == 0 && language[0] != '\0';
    bool fallback_enabled = json_bool(options, "fallback_enabled", true);

    struct text_buffer buffer = {0};
    char error[ERROR_CAPACITY] = "";
    int n_samples = 0;
    float *samples = path != NULL ? read_wav(path, &n_samples, error, sizeof(error)) : NULL;
    if (path == NULL) snprintf(error, sizeof(error), "Audio path is missing");

    pthread_mutex_lock(&lock);
    struct handle_entry *entry = require_handle(handle);
    if (entry == NULL) {
        append_error_result(&buffer, thread_error);
    } else if (samples == NULL) {
        set_error(entry, "%s", error);
        append_error_result(&buffer, error);
    } else {
        struct whisper_full_params params = quiet_params();
        params.language = forced || (detect_only && language[0] != '\0') ? language : "auto";
        params.detect_language = detect_only;
        if (!fallback_enabled) params.temperature_inc = 0.0f;
        int status = whisper_full(entry->ctx, params, samples, n_samples);
        if (status != 0) {
            set_error(entry, "whisper_full returned %d for %s", status, path);
            append_error_result(&buffer, entry->last_error);
        } else {
            entry->last_error[0] = '\0';
            int n_segments = whisper_full_n_segments(entry->ctx);
            struct text_buffer text = {0};
            append(&buffer, "{\"segments\":[");
            for (int i = 0; i < n_segments; i++) {
                const char *segment = whisper_full_get_segment_text(entry->ctx, i);
                while (segment != NULL && isspace((unsigned char)*segment)) segment++;
                size_t length = segment != NULL ? strlen(segment) : 0;
                while (length > 0 && isspace((unsigned char)segment[length - 1])) length--;
                char *trimmed = strndup(segment != NULL ? segment : "", length);
                append(&buffer, "%s{\"text\":", i > 0 ? "," : "");
                append_json_string(&buffer, trimmed);
                append(&buffer, ",\"start_ms\":%lld,\"end_ms\":%lld}",
                       (long long)whisper_full_get_segment_t0(entry->ctx, i) * 10,
                       (long long)whisper_full_get_segment_t1(entry->ctx, i) * 10);
                if (length > 0) append(&text, "%s%s", text.length > 0 ? " " : "", trimmed);
                free(trimmed);
            }
            append(&buffer, "],\"text\":");
            append_json_string(&buffer, text.data != NULL ? text.data : "");
            free(text.data);
            const char *detected = whisper_lang_str(whisper_full_lang_id(entry->ctx));
            if (detected != NULL) {
                append(&buffer, ",\"language\":");
                append_json_string(&buffer, detected);
            }
            append(&buffer, ",\"engine_metadata\":{\"mode\":");
            append_json_string(&buffer, mode);
            append(&buffer, ",\"backend\":");
            append_json_string(&buffer, entry->effective_backend);
            append(&buffer, ",\"audio_ms\":\"%lld\"}}", (long long)n_samples * 1000 / WHISPER_SAMPLE_RATE);
        }
    }
    pthread_mutex_unlock(&lock);
    free(samples);
    free(path);
    free(hint);
    free(options);
    return to_jstring(env, &buffer);
}

JNIEXPORT jstring JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeLastError(
    JNIEnv *env, jobject self, jlong handle) {
    (void)self;
    char error[ERROR_CAPACITY];
    pthread_mutex_lock(&lock);
    struct handle_entry *entry = handle != 0 ? find_handle(handle) : NULL;
    snprintf(error, sizeof(error), "%s", entry != NULL ? entry->last_error : thread_error);
    pthread_mutex_unlock(&lock);
    if (error[0] == '\0') return NULL;
    struct text_buffer buffer = {0};
    append(&buffer, "%s", error);
    return to_jstring(env, &buffer);
}

/* Frees every context still open; their handles become unknown. */
JNIEXPORT void JNICALL Java_io_github_telsaza_sst_engine_whispercpp_JniWhisperNativeBinding_nativeShutdown(
    JNIEnv *env, jobject self) {
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    while (handles != NULL) {
        struct handle_entry *entry = handles;
        handles = entry->next;
        destroy_entry(entry);
    }
    pthread_mutex_unlock(&lock);
}
