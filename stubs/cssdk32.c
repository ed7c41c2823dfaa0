/*
 * Stand-in for cssdk32, the native library of the business-card scanner's SDK, and for its scanner,
 * neither of which can be had here. It exports only the CRTK_ functions that CardScan calls, with the
 * signatures that CSSDK32.java maps, and hands image work to Leptonica and recognition to Tesseract. The
 * scanner is a plain stand-in device: the card that lies in it is the image file that the environment
 * variable CSSDK32_CARD names. The progress delegates are not called.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

#define CRTK_SUCCESS 1
#define CRTK_YES 2
#define CRTK_NO 3
#define CRTK_NO_MORE_ITEMS 4
#define CRTK_NO_TEXT 5
#define CRTK_NOT_FOUND 6
#define CRTK_ERR_BAD_HANDLE -2
#define CRTK_ERR_NO_IMAGE -3
#define CRTK_ERR_BAD_FORMAT -4
#define CRTK_ERR_BAD_ARGUMENT -6
#define CRTK_ERR_BUFFER_TOO_SMALL -12
#define CRTK_ERR_NOT_IMPLEMENTED -1009

#define MAX_HANDLES 64
#define HANDLE(h, rtk) Handle *h = get(rtk); if (h == NULL) return CRTK_ERR_BAD_HANDLE

enum { NAME, FIRST_NAME, LAST_NAME, COMPANY, ADDRESS, PHONE, FAX, EMAIL, WEB_SITE, FIELD_COUNT };
static const char *FIELDS[FIELD_COUNT] = { "Name", "First Name", "Last Name", "Company", "Address", "Phone", "Fax", "E-mail", "Web Page" };

typedef struct {
	char *text;
	int left, top, right, bottom;
} Word;

typedef struct {
	int open;
	PIX *pix;
	int rotate, skew, crop[4];
	int recognized, wordCount;
	Word *words;
	char *fields[FIELD_COUNT];
} Handle;

static Handle handles[MAX_HANDLES];

static const struct {
	int code;
	const char *message, *remedy;
} ERRORS[] = {
	{ CRTK_ERR_BAD_HANDLE, "The handle is not open.", "Open one with CRTK_Init." },
	{ CRTK_ERR_NO_IMAGE, "There is no image, or no text was recognized on it.", "Load or scan a card first, and recognize it before reading its text." },
	{ CRTK_ERR_BAD_FORMAT, "The file is missing or is not an image.", "Choose an image file, such as a BMP." },
	{ CRTK_ERR_BAD_ARGUMENT, "The image could not be written.", "Choose a file in a folder that can be written." },
	{ CRTK_ERR_BUFFER_TOO_SMALL, "The text does not fit in the buffer.", "Pass a larger buffer." },
	{ CRTK_ERR_NOT_IMPLEMENTED, "Tesseract could not be started.", "Install Tesseract's English data, tesseract-ocr-eng." },
};

static Handle *get(int rtk) {
	return rtk > 0 && rtk <= MAX_HANDLES && handles[rtk - 1].open ? &handles[rtk - 1] : NULL;
}

static void freeWords(Word *words, int count) {
	for (int i = 0; i < count; i++) {
		free(words[i].text);
	}
	free(words);
}

/* Drops what was recognized. */
static void forget(Handle *h) {
	freeWords(h->words, h->wordCount);
	h->words = NULL;
	h->wordCount = 0;
	for (int i = 0; i < FIELD_COUNT; i++) {
		free(h->fields[i]);
		h->fields[i] = NULL;
	}
}

static void destroy(Handle *h) {
	forget(h);
	pixDestroy(&h->pix);
	*h = (Handle) { .open = 1 };
}

static int load(Handle *h, const char *path) {
	PIX *pix = path != NULL ? pixRead(path) : NULL;
	if (pix == NULL) {
		return CRTK_ERR_BAD_FORMAT;
	}
	destroy(h);
	h->pix = pix;
	return CRTK_SUCCESS;
}

static const char *card(void) {
	const char *path = getenv("CSSDK32_CARD");
	return path != NULL && access(path, F_OK) == 0 ? path : NULL;
}

/* Collects the words or the text lines that Tesseract read, with their boxes. */
static int collect(TessBaseAPI *api, TessPageIteratorLevel level, Word **items) {
	int count = 0;
	TessResultIterator *it = TessBaseAPIGetIterator(api);
	if (it == NULL) {
		return 0;
	}
	do {
		char *text = TessResultIteratorGetUTF8Text(it, level);
		if (text != NULL) {
			*items = realloc(*items, (count + 1) * sizeof **items);
			Word *item = &(*items)[count++];
			item->text = strdup(text);
			TessDeleteText(text);
			TessPageIteratorBoundingBox(TessResultIteratorGetPageIterator(it), level, &item->left, &item->top, &item->right, &item->bottom);
		}
	} while (TessResultIteratorNext(it, level));
	TessResultIteratorDelete(it);
	return count;
}

static int byTop(const void *a, const void *b) {
	return ((const Word *) a)->top - ((const Word *) b)->top;
}

/* Trims the line's end and makes it ISO-8859-1 in place: a character beyond it becomes '?'. */
static void toLatin1(char *line) {
	unsigned char *in = (unsigned char *) line, *out = in;
	for (; *in; in++) {
		if ((*in & 0xC0) != 0x80) {
			*out++ = *in < 0x80 ? *in : *in < 0xC4 && (in[1] & 0xC0) == 0x80 ? (*in & 0x03) << 6 | (in[1] & 0x3F) : '?';
		}
	}
	while (out > (unsigned char *) line && isspace(out[-1])) {
		out--;
	}
	*out = '\0';
}

static void setField(Handle *h, int field, const char *text, size_t length) {
	if (h->fields[field] == NULL) {
		h->fields[field] = strndup(text, length);
	}
}

/* Sorts the text lines, top to bottom, into the fields: each field takes the first line that fits. */
static void sortIntoFields(Handle *h, Word *lines, int count) {
	int others = 0;
	qsort(lines, count, sizeof *lines, byTop);
	for (int i = 0; i < count; i++) {
		char *line = lines[i].text;
		toLatin1(line);
		if (*line == '\0') {
			continue;
		}
		int digits = 0;
		for (char *c = line; *c; c++) {
			digits += isdigit((unsigned char) *c) != 0;
		}
		if (strchr(line, '@') != NULL) {
			setField(h, EMAIL, line, strlen(line));
		} else if (strncmp(line, "www.", 4) == 0 || strncmp(line, "http", 4) == 0) {
			setField(h, WEB_SITE, line, strlen(line));
		} else if (digits >= 6) {
			char *number = line + strcspn(line, "+0123456789");
			setField(h, strcasestr(line, "fax") != NULL ? FAX : PHONE, number, strlen(number));
		} else if (others++ == 0) {
			char *space = strrchr(line, ' '), *lastName = space != NULL ? space + 1 : line;
			setField(h, NAME, line, strlen(line));
			setField(h, LAST_NAME, lastName, strlen(lastName));
			if (space != NULL) {
				setField(h, FIRST_NAME, line, space - line);
			}
		} else if (others == 2) {
			setField(h, COMPANY, line, strlen(line));
		} else {
			size_t length = h->fields[ADDRESS] != NULL ? strlen(h->fields[ADDRESS]) : 0;
			h->fields[ADDRESS] = realloc(h->fields[ADDRESS], length + strlen(line) + 3);
			sprintf(h->fields[ADDRESS] + length, "%s%s", length > 0 ? ", " : "", line);
		}
	}
}

int CRTK_Init(int *rtk) {
	for (int i = 0; i < MAX_HANDLES; i++) {
		if (!handles[i].open) {
			handles[i].open = 1;
			*rtk = i + 1;
			return CRTK_SUCCESS;
		}
	}
	return CRTK_ERR_BAD_HANDLE;
}

int CRTK_Term(int rtk) {
	HANDLE(h, rtk);
	destroy(h);
	h->open = 0;
	return CRTK_SUCCESS;
}

int CRTK_ScanCheckForCard(int rtk) {
	HANDLE(h, rtk);
	return card() != NULL ? CRTK_YES : CRTK_NO;
}

int CRTK_ScanConfigure(int rtk, int hWnd) {
	HANDLE(h, rtk);
	return CRTK_SUCCESS;
}

int CRTK_ScanAcquire(int rtk, int usOptions) {
	HANDLE(h, rtk);
	const char *path = card();
	return path != NULL ? load(h, path) : CRTK_ERR_NO_IMAGE;
}

int CRTK_ImageSave(int rtk, const char *lpszFileName) {
	HANDLE(h, rtk);
	if (h->pix == NULL) {
		return CRTK_ERR_NO_IMAGE;
	}
	return lpszFileName != NULL && pixWrite(lpszFileName, h->pix, IFF_BMP) == 0 ? CRTK_SUCCESS : CRTK_ERR_BAD_ARGUMENT;
}

int CRTK_ImageLoad(int rtk, const char *lpszFileName) {
	HANDLE(h, rtk);
	return load(h, lpszFileName);
}

int CRTK_ImageDestroy(int rtk) {
	HANDLE(h, rtk);
	destroy(h);
	return CRTK_SUCCESS;
}

int CRTK_GetErrorMessage(int *nError, char *lpszMessage, int *pnMessageSize, char *lpszRemedy, int *pnRemedySize) {
	for (size_t i = 0; i < sizeof ERRORS / sizeof *ERRORS; i++) {
		if (ERRORS[i].code == *nError) {
			*pnMessageSize = snprintf(lpszMessage, *pnMessageSize, "%s", ERRORS[i].message);
			*pnRemedySize = snprintf(lpszRemedy, *pnRemedySize, "%s", ERRORS[i].remedy);
			return CRTK_SUCCESS;
		}
	}
	return CRTK_NOT_FOUND;
}

int CRTK_ImageConvert(int rtk, void *pProgressDelegate, void *lpProgressParam) {
	HANDLE(h, rtk);
	if (h->pix == NULL) {
		return CRTK_ERR_NO_IMAGE;
	}
	int degrees = 0, x, y, width, height;
	float orientConfidence, scriptConfidence, skewConfidence, angle = 0;
	const char *script;
	TessBaseAPI *api = TessBaseAPICreate();
	if (TessBaseAPIInit3(api, NULL, "osd") == 0) {
		TessBaseAPISetImage2(api, h->pix);
		if (!TessBaseAPIDetectOrientationScript(api, &degrees, &orientConfidence, &script, &scriptConfidence)) {
			degrees = 0;
		}
	}
	TessBaseAPIDelete(api);
	PIX *upright = pixRotateOrth(h->pix, (4 - degrees / 90) % 4);
	PIX *binary = pixConvertTo1(upright, 128);
	if (pixFindSkew(binary, &angle, &skewConfidence) != 0) {
		angle = 0;
	}
	PIX *straight = pixRotate(upright, angle * M_PI / 180, L_ROTATE_AREA_MAP, L_BRING_IN_WHITE, 0, 0);
	PIX *foreground = pixConvertTo1(straight, 128);
	BOX *box = NULL;
	memset(h->crop, 0, sizeof h->crop);
	if (pixClipBoxToForeground(foreground, NULL, NULL, &box) == 0 && box != NULL) {
		boxGetGeometry(box, &x, &y, &width, &height);
		h->crop[0] = x;
		h->crop[1] = y;
		h->crop[2] = x + width;
		h->crop[3] = y + height;
	}
	boxDestroy(&box);
	pixDestroy(&foreground);
	pixDestroy(&binary);
	pixDestroy(&upright);
	pixDestroy(&h->pix);
	h->pix = straight;
	h->rotate = degrees;
	h->skew = lroundf(angle);
	return CRTK_SUCCESS;
}

int CRTK_GetCropRectangle(int rtk, int *pLeft, int *pTop, int *pRight, int *pBottom) {
	HANDLE(h, rtk);
	*pLeft = h->crop[0];
	*pTop = h->crop[1];
	*pRight = h->crop[2];
	*pBottom = h->crop[3];
	return CRTK_SUCCESS;
}

int CRTK_GetSkewAngle(int rtk, int *pnAngle) {
	HANDLE(h, rtk);
	*pnAngle = h->skew;
	return CRTK_SUCCESS;
}

int CRTK_GetRotateAngle(int rtk, int *pnAngle) {
	HANDLE(h, rtk);
	*pnAngle = h->rotate;
	return CRTK_SUCCESS;
}

int CRTK_Recognize(int rtk, void *pProgressDelegate, void *lpProgressParam) {
	HANDLE(h, rtk);
	if (h->pix == NULL) {
		return CRTK_ERR_NO_IMAGE;
	}
	TessBaseAPI *api = TessBaseAPICreate();
	if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
		TessBaseAPIDelete(api);
		return CRTK_ERR_NOT_IMPLEMENTED;
	}
	TessBaseAPISetImage2(api, h->pix);
	TessBaseAPIRecognize(api, NULL);
	forget(h);
	h->wordCount = collect(api, RIL_WORD, &h->words);
	Word *lines = NULL;
	int lineCount = collect(api, RIL_TEXTLINE, &lines);
	sortIntoFields(h, lines, lineCount);
	freeWords(lines, lineCount);
	TessBaseAPIDelete(api);
	h->recognized = 1;
	return CRTK_SUCCESS;
}

int CRTK_GetText(int rtk, const char *lpszField, char *lpszValue, int *pLength) {
	HANDLE(h, rtk);
	if (!h->recognized) {
		return CRTK_ERR_NO_IMAGE;
	}
	for (int i = 0; i < FIELD_COUNT; i++) {
		if (lpszField != NULL && strcmp(lpszField, FIELDS[i]) == 0 && h->fields[i] != NULL) {
			int length = strlen(h->fields[i]);
			if (length >= *pLength) {
				return CRTK_ERR_BUFFER_TOO_SMALL;
			}
			memcpy(lpszValue, h->fields[i], length + 1);
			*pLength = length;
			return CRTK_SUCCESS;
		}
	}
	return CRTK_NO_TEXT;
}

int CRTK_EnumOCRText(int rtk, int nIndex, char **ppszValue, int *pLeft, int *pTop, int *pRight, int *pBottom, int *pSize, int *pFontName) {
	HANDLE(h, rtk);
	if (!h->recognized) {
		return CRTK_ERR_NO_IMAGE;
	}
	if (nIndex < 0 || nIndex >= h->wordCount) {
		return CRTK_NO_MORE_ITEMS;
	}
	Word *word = &h->words[nIndex];
	*ppszValue = word->text;
	*pLeft = word->left;
	*pTop = word->top;
	*pRight = word->right;
	*pBottom = word->bottom;
	*pSize = word->bottom - word->top;
	*pFontName = 0;
	return CRTK_SUCCESS;
}
