/*
 * Stand-in for whisper.cpp, the speech recognition engine that the project's JNI library
 * whisper_jni is built against and that cannot be had here. Only the functions whisper_jni.c calls.
 * Loading a "model" only checks that the file opens and is not empty. A full run does not
 * recognize words: it finds the voiced spans of the samples (20 ms frames with RMS >= 0.02, gaps
 * under 200 ms merged, spans under 100 ms dropped) and gives one segment per span, with the text
 * "[speech 0.50-1.70]" (start and end in seconds) and times in 10 ms units; silence gives none.
 * Language is never detected: a run reports the language it was told, or none.
 */
#include "whisper.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_SAMPLES (WHISPER_SAMPLE_RATE / 50)
#define VOICED_RMS 0.02
#define MERGE_GAP_FRAMES 10
#define MIN_SPAN_FRAMES 5

struct segment {
    int64_t t0;
    int64_t t1;
    char text[40];
};

struct whisper_context {
    struct segment *segments;
    int n_segments;
    int lang_id;
};

static const char *const languages[] = {
    "en", "zh", "de", "es", "ru", "ko", "fr", "ja", "pt", "tr", "pl", "ca", "nl", "ar", "sv", "it",
    "id", "hi", "fi", "vi", "he", "uk", "el", "ms", "cs", "ro", "da", "hu", "ta", "no", "th", "ur",
    "hr", "bg", "lt", "la", "mi", "ml", "cy", "sk", "te", "fa", "lv", "bn", "sr", "az", "sl", "kn",
    "et", "mk", "br", "eu", "is", "hy", "ne", "mn", "bs", "kk", "sq", "sw", "gl", "mr", "pa", "si",
    "km", "sn", "yo", "so", "af", "oc", "ka", "be", "tg", "sd", "gu", "am", "yi", "lo", "uz", "fo",
    "ht", "ps", "tk", "nn", "mt", "sa", "lb", "my", "bo", "tl", "mg", "as", "tt", "haw", "ln", "ha",
    "ba", "jw", "su", "yue",
};
#define N_LANGUAGES ((int)(sizeof(languages) / sizeof(languages[0])))

struct whisper_context_params whisper_context_default_params(void) {
    struct whisper_context_params params = {.use_gpu = true, .flash_attn = false, .gpu_device = 0};
    return params;
}

struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy) {
    struct whisper_full_params params = {
        .strategy = strategy,
        .n_threads = 4,
        .language = "en",
        .temperature_inc = 0.2f,
    };
    return params;
}

struct whisper_context *whisper_init_from_file_with_params(const char *path_model,
                                                           struct whisper_context_params params) {
    (void)params;
    FILE *file = fopen(path_model, "rb");
    if (file == NULL) return NULL;
    int empty = fseek(file, 0, SEEK_END) != 0 || ftell(file) <= 0;
    fclose(file);
    if (empty) return NULL;
    struct whisper_context *ctx = calloc(1, sizeof(*ctx));
    if (ctx != NULL) ctx->lang_id = -1;
    return ctx;
}

void whisper_free(struct whisper_context *ctx) {
    if (ctx == NULL) return;
    free(ctx->segments);
    free(ctx);
}

static int is_voiced(const float *samples, int n_samples, int frame) {
    int start = frame * FRAME_SAMPLES;
    int end = start + FRAME_SAMPLES < n_samples ? start + FRAME_SAMPLES : n_samples;
    double sum = 0.0;
    for (int i = start; i < end; i++) sum += (double)samples[i] * samples[i];
    return sqrt(sum / (end - start)) >= VOICED_RMS;
}

static void add_segment(struct whisper_context *ctx, int first, int last_end, int n_samples) {
    if (last_end - first < MIN_SPAN_FRAMES) return;
    int end_sample = last_end * FRAME_SAMPLES < n_samples ? last_end * FRAME_SAMPLES : n_samples;
    struct segment *segment = &ctx->segments[ctx->n_segments++];
    segment->t0 = (int64_t)first * FRAME_SAMPLES * 100 / WHISPER_SAMPLE_RATE;
    segment->t1 = (int64_t)end_sample * 100 / WHISPER_SAMPLE_RATE;
    snprintf(segment->text, sizeof(segment->text), "[speech %.2f-%.2f]",
             (double)first * FRAME_SAMPLES / WHISPER_SAMPLE_RATE, (double)end_sample / WHISPER_SAMPLE_RATE);
}

int whisper_full(struct whisper_context *ctx, struct whisper_full_params params,
                 const float *samples, int n_samples) {
    if (ctx == NULL || (samples == NULL && n_samples > 0) || n_samples < 0) return -1;
    ctx->lang_id = -1;
    if (params.language != NULL && params.language[0] != '\0' && strcmp(params.language, "auto") != 0) {
        for (int i = 0; i < N_LANGUAGES && ctx->lang_id < 0; i++) {
            if (strcmp(languages[i], params.language) == 0) ctx->lang_id = i;
        }
        if (ctx->lang_id < 0) return -2;
    }
    int n_frames = (n_samples + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
    free(ctx->segments);
    ctx->segments = calloc(n_frames / 2 + 1, sizeof(struct segment));
    ctx->n_segments = 0;
    if (ctx->segments == NULL) return -3;
    /* [first, end) is the open span in frames; a span closes after a gap of MERGE_GAP_FRAMES */
    int first = -1;
    int end = -1;
    for (int frame = 0; frame < n_frames; frame++) {
        if (!is_voiced(samples, n_samples, frame)) continue;
        if (first >= 0 && frame - end >= MERGE_GAP_FRAMES) {
            add_segment(ctx, first, end, n_samples);
            first = -1;
        }
        if (first < 0) first = frame;
        end = frame + 1;
    }
    if (first >= 0) add_segment(ctx, first, end, n_samples);
    return 0;
}

int whisper_full_n_segments(struct whisper_context *ctx) { return ctx->n_segments; }

int64_t whisper_full_get_segment_t0(struct whisper_context *ctx, int i_segment) {
    return ctx->segments[i_segment].t0;
}

int64_t whisper_full_get_segment_t1(struct whisper_context *ctx, int i_segment) {
    return ctx->segments[i_segment].t1;
}

const char *whisper_full_get_segment_text(struct whisper_context *ctx, int i_segment) {
    return ctx->segments[i_segment].text;
}

int whisper_full_lang_id(struct whisper_context *ctx) { return ctx->lang_id; }

const char *whisper_lang_str(int id) { return id >= 0 && id < N_LANGUAGES ? languages[id] : NULL; }

const char *whisper_print_system_info(void) { return "CPU : STAND-IN = 1 | "; }
