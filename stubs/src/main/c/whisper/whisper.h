/*
 * Stand-in for the header of whisper.cpp (whisper.h), the speech recognition engine behind the
 * project's JNI library whisper_jni, which cannot be had here. It declares only the types, fields
 * and functions that sst/src/main/c/whisper_jni.c uses; whisper.c beside it is a plain
 * stand-in engine that finds voiced spans instead of recognizing words.
 */
#ifndef WHISPER_H
#define WHISPER_H

#include <stdbool.h>
#include <stdint.h>

#define WHISPER_SAMPLE_RATE 16000

#ifdef __cplusplus
extern "C" {
#endif

struct whisper_context;

struct whisper_context_params {
    bool use_gpu;
    bool flash_attn;
    int gpu_device;
};

enum whisper_sampling_strategy {
    WHISPER_SAMPLING_GREEDY,
    WHISPER_SAMPLING_BEAM_SEARCH,
};

struct whisper_full_params {
    enum whisper_sampling_strategy strategy;
    int n_threads;
    bool translate;
    bool no_timestamps;
    bool print_special;
    bool print_progress;
    bool print_realtime;
    bool print_timestamps;
    /* NULL, "" or "auto" asks for language detection */
    const char *language;
    bool detect_language;
    /* 0 turns the temperature fallback off */
    float temperature_inc;
};

struct whisper_context_params whisper_context_default_params(void);
struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy);

/* NULL on failure */
struct whisper_context *whisper_init_from_file_with_params(const char *path_model,
                                                           struct whisper_context_params params);
void whisper_free(struct whisper_context *ctx);

/* 0 on success */
int whisper_full(struct whisper_context *ctx, struct whisper_full_params params,
                 const float *samples, int n_samples);
int whisper_full_n_segments(struct whisper_context *ctx);
/* segment times in units of 10 ms */
int64_t whisper_full_get_segment_t0(struct whisper_context *ctx, int i_segment);
int64_t whisper_full_get_segment_t1(struct whisper_context *ctx, int i_segment);
const char *whisper_full_get_segment_text(struct whisper_context *ctx, int i_segment);
int whisper_full_lang_id(struct whisper_context *ctx);

const char *whisper_lang_str(int id);
const char *whisper_print_system_info(void);

#ifdef __cplusplus
}
#endif

#endif
