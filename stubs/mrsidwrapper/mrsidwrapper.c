/*
 * Stand-in for the native library mrsidwrapper, which wraps the proprietary MrSID decoder that no
 * registry reachable here serves. It decodes no MrSID: in its place it reads a binary PNM file
 * (P6 colour or P5 gray, maxval 255) under a .sid name, and offers the two JNI methods that
 * de.valrorio.shared.imageio.MrSIDImageReader calls.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

typedef struct {
    int width, height, bands;
    long offset; /* where the pixels start */
} pnm_header;

/* Reads the next header number, skipping white space and comment lines; -1 if there is none. */
static int read_number(FILE *f) {
    int c, n = 0, digits = 0;
    while ((c = fgetc(f)) != EOF) {
        if (c == '#') {
            while ((c = fgetc(f)) != EOF && c != '\n');
        } else if (!isspace(c)) {
            break;
        }
    }
    for (; c != EOF && isdigit(c); c = fgetc(f), digits++) {
        if (n > 100000000) return -1;
        n = n * 10 + (c - '0');
    }
    /* c is the single white space character that ends the number */
    return (digits > 0 && c != EOF && isspace(c)) ? n : -1;
}

/* Opens fname and reads its header; NULL if it is missing or not a binary PNM with maxval 255. */
static FILE *open_pnm(JNIEnv *env, jstring fname, pnm_header *h) {
    const char *path = (*env)->GetStringUTFChars(env, fname, NULL);
    FILE *f;
    char magic[2];
    if (path == NULL) return NULL;
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, fname, path);
    if (f == NULL) return NULL;
    if (fread(magic, 1, 2, f) == 2 && magic[0] == 'P' && (magic[1] == '5' || magic[1] == '6')) {
        h->bands = magic[1] == '6' ? 3 : 1;
        h->width = read_number(f);
        h->height = read_number(f);
        if (h->width > 0 && h->height > 0 && read_number(f) == 255) {
            h->offset = ftell(f);
            return f;
        }
    }
    fclose(f);
    return NULL;
}

JNIEXPORT jint JNICALL Java_de_valrorio_shared_imageio_MrSIDImageReader_readHeader0
  (JNIEnv *env, jobject reader, jstring fname, jbyteArray meta) {
    pnm_header h;
    jclass cls = (*env)->GetObjectClass(env, reader);
    int levels = 0, side;
    char text[200];
    jsize len = (*env)->GetArrayLength(env, meta);
    FILE *f = open_pnm(env, fname, &h);
    if (f == NULL) {
        jbyte zero = 0;
        if (len > 0) (*env)->SetByteArrayRegion(env, meta, 0, 1, &zero);
        return -1;
    }
    fclose(f);
    for (side = h.width < h.height ? h.width : h.height; side / 2 >= 1; side /= 2) levels++;
    (*env)->SetIntField(env, reader, (*env)->GetFieldID(env, cls, "width", "I"), h.width);
    (*env)->SetIntField(env, reader, (*env)->GetFieldID(env, cls, "height", "I"), h.height);
    (*env)->SetIntField(env, reader, (*env)->GetFieldID(env, cls, "levels", "I"), levels);
    (*env)->SetBooleanField(env, reader, (*env)->GetFieldID(env, cls, "color", "Z"), h.bands == 3);
    snprintf(text, sizeof text, "width=%d\nheight=%d\nlevels=%d\nbands=%d\n", h.width, h.height, levels, h.bands);
    if ((jsize) strlen(text) + 1 <= len)
        (*env)->SetByteArrayRegion(env, meta, 0, (jsize) strlen(text) + 1, (const jbyte *) text);
    return 0;
}

JNIEXPORT jint JNICALL Java_de_valrorio_shared_imageio_MrSIDImageReader_readImage0
  (JNIEnv *env, jobject reader, jstring fname, jint x, jint y, jint wdst, jint hdst, jint level, jbyteArray data) {
    pnm_header h;
    FILE *f = open_pnm(env, fname, &h);
    unsigned char *row, *out;
    int i, j, b, ok = 1;
    if (f == NULL) return -1;
    row = malloc((size_t) h.width * h.bands);
    out = malloc((size_t) wdst * h.bands);
    for (j = 0; ok && j < hdst && row != NULL && out != NULL; j++) {
        long sy = ((long) y + j) << level;
        if (sy > h.height - 1) sy = h.height - 1;
        ok = fseek(f, h.offset + sy * h.width * h.bands, SEEK_SET) == 0
            && fread(row, (size_t) h.bands, (size_t) h.width, f) == (size_t) h.width;
        for (i = 0; ok && i < wdst; i++) {
            long sx = ((long) x + i) << level;
            if (sx > h.width - 1) sx = h.width - 1;
            for (b = 0; b < h.bands; b++) out[i * h.bands + b] = row[sx * h.bands + b];
        }
        if (ok) (*env)->SetByteArrayRegion(env, data, j * wdst * h.bands, wdst * h.bands, (jbyte *) out);
    }
    ok = ok && row != NULL && out != NULL;
    free(row);
    free(out);
    fclose(f);
    return ok ? 0 : -1;
}
