/*
 * Stand-in for the native library vndocproof_llama, the on-device LLM runtime that
 * ru.brinelio.docproof.ml.NativeBridge loads. The real runtime is not here; this one keeps
 * NativeBridge's four JNI functions and does plain, real work on its input:
 *  - nativeLoadModel opens the model file and accepts it when it starts with the GGUF magic;
 *  - nativeGetEmbedding hashes the text's lower-cased words into 1024 dimensions, L2-normalised,
 *    so texts that share words lie near by cosine distance;
 *  - nativeGenerate answers from the prompt that SequentialInferenceManager.buildContext lays
 *    out: the first fragment's text (the best match), cut to maxTokens * 4 characters.
 * Built by the Maven build (gcc) into target/native/libvndocproof_llama.so.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EMBEDDING_DIM 1024
#define CHARS_PER_TOKEN 4

typedef struct {
    int n_ctx;
    int is_embedding;
} Model;

static const jchar FRAGMENTS[] = u"Фрагменты:";
static const jchar QUESTION[] = u"Вопрос:";
static const jchar SEPARATOR[] = u"\n---\n";
static const jchar NO_ANSWER[] = u"В предоставленных фрагментах нет ответа на этот вопрос.";

static size_t jlen(const jchar *s) {
    size_t n = 0;
    while (s[n]) n++;
    return n;
}

/* First index of needle in hay[from, len), or -1. */
static long find(const jchar *hay, size_t len, size_t from, const jchar *needle) {
    size_t n = jlen(needle);
    for (size_t i = from; i + n <= len; i++)
        if (memcmp(hay + i, needle, n * sizeof(jchar)) == 0) return (long) i;
    return -1;
}

static int is_word_char(jchar c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
           (c >= 0x00C0 && c <= 0x024F && c != 0x00D7 && c != 0x00F7) || (c >= 0x0400 && c <= 0x04FF);
}

static jchar lower(jchar c) {
    if (c >= 'A' && c <= 'Z') return c + 32;
    if (c >= 0x0410 && c <= 0x042F) return c + 0x20;   /* А..Я */
    if (c >= 0x0400 && c <= 0x040F) return c + 0x50;   /* Ѐ..Џ, Ё among them */
    if (c >= 0x00C0 && c <= 0x00DE && c != 0x00D7) return c + 0x20;
    return c;
}

static int is_space(jchar c) {
    return c == ' ' || c == '\n' || c == '\r' || c == '\t';
}

JNIEXPORT jlong JNICALL
Java_ru_brinelio_docproof_ml_NativeBridge_nativeLoadModel(JNIEnv *env, jobject self, jstring path,
                                                          jint n_ctx, jint n_gpu_layers, jboolean is_embedding) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    char magic[4];
    size_t n = fread(magic, 1, 4, f);
    fclose(f);
    if (n != 4 || memcmp(magic, "GGUF", 4) != 0) return 0;
    Model *m = malloc(sizeof(Model));
    m->n_ctx = n_ctx;
    m->is_embedding = is_embedding ? 1 : 0;
    return (jlong) (intptr_t) m;
}

JNIEXPORT jfloatArray JNICALL
Java_ru_brinelio_docproof_ml_NativeBridge_nativeGetEmbedding(JNIEnv *env, jobject self, jlong handle, jstring text) {
    Model *m = (Model *) (intptr_t) handle;
    if (!m || !m->is_embedding) return NULL;
    float vec[EMBEDDING_DIM] = {0};
    jsize len = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    /* Words past the model's context are not seen, as with a real embedding model. */
    int words = 0;
    for (jsize i = 0; i < len && words < m->n_ctx;) {
        if (!is_word_char(s[i])) { i++; continue; }
        uint32_t h = 2166136261u; /* FNV-1a over the lower-cased word */
        for (; i < len && is_word_char(s[i]); i++) {
            jchar c = lower(s[i]);
            h = (h ^ (c & 0xFF)) * 16777619u;
            h = (h ^ (c >> 8)) * 16777619u;
        }
        vec[h % EMBEDDING_DIM] += 1.0f;
        words++;
    }
    (*env)->ReleaseStringChars(env, text, s);
    double norm = 0;
    for (int i = 0; i < EMBEDDING_DIM; i++) norm += (double) vec[i] * vec[i];
    if (norm > 0) {
        norm = sqrt(norm);
        for (int i = 0; i < EMBEDDING_DIM; i++) vec[i] = (float) (vec[i] / norm);
    }
    jfloatArray out = (*env)->NewFloatArray(env, EMBEDDING_DIM);
    (*env)->SetFloatArrayRegion(env, out, 0, EMBEDDING_DIM, vec);
    return out;
}

JNIEXPORT jstring JNICALL
Java_ru_brinelio_docproof_ml_NativeBridge_nativeGenerate(JNIEnv *env, jobject self, jlong handle, jstring prompt,
                                                         jint max_tokens, jfloat temperature) {
    jsize len = (*env)->GetStringLength(env, prompt);
    const jchar *s = (*env)->GetStringChars(env, prompt, NULL);
    long start = -1, end = -1;
    long frag = find(s, len, 0, FRAGMENTS);
    if (frag >= 0) {
        start = frag + (long) jlen(FRAGMENTS);
        /* The question follows the fragments: the last "Вопрос:" ends them. */
        for (long q = find(s, len, start, QUESTION); q >= 0; q = find(s, len, q + 1, QUESTION)) end = q;
        if (end < 0) end = len;
        long sep = find(s, end, start, SEPARATOR);
        if (sep >= 0) end = sep;
        while (start < end && is_space(s[start])) start++;
        while (end > start && is_space(s[end - 1])) end--;
        /* Each fragment reads "[title, стр.N]: text"; the answer is the text. */
        if (start < end && s[start] == '[') {
            for (long i = start; i + 2 < end; i++)
                if (s[i] == ']' && s[i + 1] == ':' && s[i + 2] == ' ') { start = i + 3; break; }
        }
    }
    jstring out;
    if (start < 0 || start >= end) {
        out = (*env)->NewString(env, NO_ANSWER, (jsize) jlen(NO_ANSWER));
    } else {
        long limit = (long) max_tokens * CHARS_PER_TOKEN;
        if (limit >= 0 && end - start > limit) end = start + limit;
        out = (*env)->NewString(env, s + start, (jsize) (end - start));
    }
    (*env)->ReleaseStringChars(env, prompt, s);
    return out;
}

JNIEXPORT void JNICALL
Java_ru_brinelio_docproof_ml_NativeBridge_nativeUnloadModel(JNIEnv *env, jobject self, jlong handle) {
    free((Model *) (intptr_t) handle);
}
