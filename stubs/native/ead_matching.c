/*
 * Stand-in for libEADMatching (and its Neon build, libEADMatchingNeon), the native image matcher
 * behind ARmatcher, which can't be had. It does the matching for real, simply:
 *  - each reference image (ARGB pixels from addImageCore, or a data file from addFNImageCore) is
 *    kept as a 16x16 grey thumbnail, made zero-mean and unit-length;
 *  - a frame (NV21: its Y plane; or ARGB), or the crop region of it, is reduced the same way;
 *  - the quality of a reference is 100 x the correlation of the two thumbnails (-100..100), and
 *    the answer is the id of the best reference, or -1 when its quality is below setQuality's;
 *  - camera frames are sensor frames, turned a quarter when the phone is held in portrait, so the
 *    frame's thumbnail is also compared at its three other quarter turns; a turn wins only when
 *    it is better than the frame as it is.
 * Data files are binary PGM: "P5", width, height, maxval (<= 255), then width x height grey bytes.
 * The array forms answer 5 ints: thumbnail cells, references compared, best quality, id (index
 * 3), minimum quality. The crop forms receive right and bottom as width-1 and height-1; a crop
 * with no pixels inside the frame matches nothing.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SIDE 16
#define CELLS (SIDE * SIDE)

typedef struct {
	int id;
	float v[CELLS];
} ref_t;

typedef struct {
	ref_t *refs;
	int count;
} store_t;

static store_t images, dataImages;
static int minQuality = 60;

/* A frame region: grey of pixel (x, y) read from Y bytes or ARGB ints. */
typedef struct {
	const jbyte *y;
	const jint *argb;
	int stride, left, top, width, height;
} region_t;

static int grey(const region_t *r, int x, int y)
{
	int i = (r->top + y) * r->stride + r->left + x;
	if (r->y)
		return (unsigned char) r->y[i];
	jint p = r->argb[i];
	return (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
}

/* Area-averages the region into SIDE x SIDE cells, then makes them zero-mean, unit-length. */
static void thumbnail(const region_t *r, float *v)
{
	float mean = 0, norm = 0;
	for (int cy = 0; cy < SIDE; cy++) {
		int y0 = cy * r->height / SIDE, y1 = (cy + 1) * r->height / SIDE;
		if (y1 <= y0)
			y1 = y0 + 1;
		for (int cx = 0; cx < SIDE; cx++) {
			int x0 = cx * r->width / SIDE, x1 = (cx + 1) * r->width / SIDE;
			if (x1 <= x0)
				x1 = x0 + 1;
			long sum = 0;
			for (int y = y0; y < y1; y++)
				for (int x = x0; x < x1; x++)
					sum += grey(r, x, y);
			v[cy * SIDE + cx] = (float) sum / ((y1 - y0) * (x1 - x0));
			mean += v[cy * SIDE + cx];
		}
	}
	mean /= CELLS;
	for (int i = 0; i < CELLS; i++) {
		v[i] -= mean;
		norm += v[i] * v[i];
	}
	norm = sqrtf(norm);
	for (int i = 0; i < CELLS; i++)
		v[i] = norm > 0 ? v[i] / norm : 0;
}

static int find(const store_t *s, int id)
{
	for (int i = 0; i < s->count; i++)
		if (s->refs[i].id == id)
			return i;
	return -1;
}

static jboolean add(store_t *s, const region_t *r, int id)
{
	if (find(s, id) >= 0)
		return JNI_FALSE;
	ref_t *refs = realloc(s->refs, (s->count + 1) * sizeof(ref_t));
	if (!refs)
		return JNI_FALSE;
	s->refs = refs;
	refs[s->count].id = id;
	thumbnail(r, refs[s->count].v);
	s->count++;
	return JNI_TRUE;
}

/* Fills out[5] for the region against the store; returns the id, -1 below minQuality. */
static int match(const store_t *s, region_t *r, int length, int *out)
{
	float v[4][CELLS];
	int best = -1, bestQuality = -101;

	/* A crop region is clamped into the frame. */
	if (r->left < 0)
		r->left = 0;
	if (r->top < 0)
		r->top = 0;
	if (r->left + r->width > r->stride)
		r->width = r->stride - r->left;
	int rows = length / (r->stride > 0 ? r->stride : 1);
	if (r->top + r->height > rows)
		r->height = rows - r->top;
	if (r->width > 0 && r->height > 0 && s->count > 0) {
		thumbnail(r, v[0]);
		for (int t = 1; t < 4; t++)
			for (int y = 0; y < SIDE; y++)
				for (int x = 0; x < SIDE; x++)
					v[t][y * SIDE + x] = v[t - 1][(SIDE - 1 - x) * SIDE + y];
		for (int t = 0; t < 4; t++)
			for (int i = 0; i < s->count; i++) {
				float dot = 0;
				for (int k = 0; k < CELLS; k++)
					dot += v[t][k] * s->refs[i].v[k];
				int quality = (int) lroundf(dot * 100);
				if (quality > bestQuality) {
					bestQuality = quality;
					best = s->refs[i].id;
				}
			}
	}
	if (bestQuality < minQuality)
		best = -1;
	out[0] = CELLS;
	out[1] = s->count;
	out[2] = bestQuality < -100 ? 0 : bestQuality;
	out[3] = best;
	out[4] = minQuality;
	return best;
}

/* Matches a frame's crop (the whole frame is 0, 0, width-1, height-1), from NV21 bytes or ARGB ints. */
static int process(JNIEnv *env, const store_t *s, jarray frame, jboolean yuv, int width,
		int height, int left, int top, int right, int bottom, int *out)
{
	region_t r = { 0 };
	int length = (*env)->GetArrayLength(env, frame);
	void *data = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
	if (yuv)
		r.y = data;
	else
		r.argb = data;
	r.stride = width;
	if (length > width * height)
		length = width * height;
	r.left = left;
	r.top = top;
	r.width = right + 1;
	r.height = bottom + 1;
	int id = match(s, &r, length, out);
	(*env)->ReleasePrimitiveArrayCritical(env, frame, data, JNI_ABORT);
	return id;
}

static jintArray result(JNIEnv *env, const int *out)
{
	jintArray a = (*env)->NewIntArray(env, 5);
	if (a)
		(*env)->SetIntArrayRegion(env, a, 0, 5, out);
	return a;
}

#define FN(name) Java_com_solnedex_imagerecognition_ARmatcher_##name

JNIEXPORT jboolean JNICALL FN(isFNDataArrayEmpty)(JNIEnv *env, jobject o)
{
	return dataImages.count == 0;
}

JNIEXPORT jboolean JNICALL FN(isSFImageArrayEmpty)(JNIEnv *env, jobject o)
{
	return images.count == 0;
}

JNIEXPORT jboolean JNICALL FN(addImageCore)(JNIEnv *env, jobject o, jintArray pixels, jint width,
		jint height, jint id)
{
	if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < width * height)
		return JNI_FALSE;
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	region_t r = { .argb = p, .stride = width, .width = width, .height = height };
	jboolean ok = add(&images, &r, id);
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	return ok;
}

/* Reads the next PGM header number, skipping white space and # comments. */
static int pgmNumber(FILE *f)
{
	int c, n;
	while ((c = fgetc(f)) == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n')
		if (c == '#')
			while ((c = fgetc(f)) != '\n' && c != EOF)
				;
	if (c == EOF || ungetc(c, f) == EOF || fscanf(f, "%d", &n) != 1)
		return -1;
	return n;
}

JNIEXPORT jboolean JNICALL FN(addFNImageCore)(JNIEnv *env, jobject o, jstring path, jint id)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (!f)
		return JNI_FALSE;
	jboolean ok = JNI_FALSE;
	int width = -1, height = -1, maxval = -1;
	if (fgetc(f) == 'P' && fgetc(f) == '5') {
		width = pgmNumber(f);
		height = pgmNumber(f);
		maxval = pgmNumber(f);
	}
	/* One white-space byte ends the header. */
	if (width > 0 && height > 0 && maxval > 0 && maxval <= 255 && fgetc(f) != EOF) {
		jbyte *grey = malloc((size_t) width * height);
		if (grey && fread(grey, 1, (size_t) width * height, f) == (size_t) width * height) {
			region_t r = { .y = grey, .stride = width, .width = width, .height = height };
			ok = add(&dataImages, &r, id);
		}
		free(grey);
	}
	fclose(f);
	return ok;
}

static jboolean removeFrom(store_t *s, int id)
{
	int i = find(s, id);
	if (i < 0)
		return JNI_FALSE;
	memmove(&s->refs[i], &s->refs[i + 1], (s->count - i - 1) * sizeof(ref_t));
	s->count--;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(removeImageCore)(JNIEnv *env, jobject o, jint id)
{
	jboolean a = removeFrom(&images, id);
	jboolean b = removeFrom(&dataImages, id);
	return a || b;
}

JNIEXPORT void JNICALL FN(emptyImagesCore)(JNIEnv *env, jobject o)
{
	free(images.refs);
	free(dataImages.refs);
	memset(&images, 0, sizeof images);
	memset(&dataImages, 0, sizeof dataImages);
}

JNIEXPORT jintArray JNICALL FN(processYUVFrameCore)(JNIEnv *env, jobject o, jbyteArray f, jint w,
		jint h)
{
	int out[5];
	process(env, &images, f, JNI_TRUE, w, h, 0, 0, w - 1, h - 1, out);
	return result(env, out);
}

JNIEXPORT jintArray JNICALL FN(processRGBFrameCore)(JNIEnv *env, jobject o, jintArray f, jint w,
		jint h)
{
	int out[5];
	process(env, &images, f, JNI_FALSE, w, h, 0, 0, w - 1, h - 1, out);
	return result(env, out);
}

JNIEXPORT jint JNICALL FN(processYUVFNFrameCore)(JNIEnv *env, jobject o, jbyteArray f, jint w,
		jint h)
{
	int out[5];
	return process(env, &dataImages, f, JNI_TRUE, w, h, 0, 0, w - 1, h - 1, out);
}

JNIEXPORT jint JNICALL FN(processRGBFNFrameCore)(JNIEnv *env, jobject o, jintArray f, jint w,
		jint h)
{
	int out[5];
	return process(env, &dataImages, f, JNI_FALSE, w, h, 0, 0, w - 1, h - 1, out);
}

JNIEXPORT jintArray JNICALL FN(processRGBCropFrameCore)(JNIEnv *env, jobject o, jintArray f,
		jint w, jint h, jint l, jint t, jint r, jint b)
{
	int out[5];
	process(env, &images, f, JNI_FALSE, w, h, l, t, r, b, out);
	return result(env, out);
}

JNIEXPORT jintArray JNICALL FN(processYUVCropFrameCore)(JNIEnv *env, jobject o, jbyteArray f,
		jint w, jint h, jint l, jint t, jint r, jint b)
{
	int out[5];
	process(env, &images, f, JNI_TRUE, w, h, l, t, r, b, out);
	return result(env, out);
}

JNIEXPORT jint JNICALL FN(processRGBFNCropFrameCore)(JNIEnv *env, jobject o, jintArray f, jint w,
		jint h, jint l, jint t, jint r, jint b)
{
	int out[5];
	return process(env, &dataImages, f, JNI_FALSE, w, h, l, t, r, b, out);
}

JNIEXPORT jint JNICALL FN(processYUVFNCropFrameCore)(JNIEnv *env, jobject o, jbyteArray f, jint w,
		jint h, jint l, jint t, jint r, jint b)
{
	int out[5];
	return process(env, &dataImages, f, JNI_TRUE, w, h, l, t, r, b, out);
}

JNIEXPORT jint JNICALL FN(setQuality)(JNIEnv *env, jobject o, jint quality)
{
	minQuality = quality;
	return minQuality;
}
