/*
 * Stand-in for cssdk32, the native library of the business-card scanner's SDK, and for its scanner,
 * neither of which can be had here. It exports only the CRTK_ functions that CardScan calls, with the
 * signatures that CSSDK32.java maps, and hands image work to Leptonica. The scanner is a plain stand-in
 * device: the card that lies in it is the image file that the environment variable CSSDK32_CARD names.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <leptonica/allheaders.h>

#define CRTK_SUCCESS 1
#define CRTK_YES 2
#define CRTK_NO 3
#define CRTK_NOT_FOUND 6
#define CRTK_ERR_BAD_HANDLE -2
#define CRTK_ERR_NO_IMAGE -3
#define CRTK_ERR_BAD_FORMAT -4
#define CRTK_ERR_BAD_ARGUMENT -6

#define MAX_HANDLES 64
#define HANDLE(h, rtk) Handle *h = get(rtk); if (h == NULL) return CRTK_ERR_BAD_HANDLE

typedef struct {
	int open;
	PIX *pix;
} Handle;

static Handle handles[MAX_HANDLES];

static const struct {
	int code;
	const char *message, *remedy;
} ERRORS[] = {
	{ CRTK_ERR_BAD_HANDLE, "The handle is not open.", "Open one with CRTK_Init." },
	{ CRTK_ERR_NO_IMAGE, "There is no image.", "Load or scan a card first." },
	{ CRTK_ERR_BAD_FORMAT, "The file is missing or is not an image.", "Choose an image file, such as a BMP." },
	{ CRTK_ERR_BAD_ARGUMENT, "The image could not be written.", "Choose a file in a folder that can be written." },
};

static Handle *get(int rtk) {
	return rtk > 0 && rtk <= MAX_HANDLES && handles[rtk - 1].open ? &handles[rtk - 1] : NULL;
}

static void destroy(Handle *h) {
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
	return card() != NULL ? load(h, card()) : CRTK_ERR_NO_IMAGE;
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

int CRTK_GetErrorMessage(int *nError, char *lpzMessage, int *pnMessageSize, char *lpzRemedy, int *pnRemedySize) {
	for (size_t i = 0; i < sizeof ERRORS / sizeof *ERRORS; i++) {
		if (ERRORS[i].code == *nError) {
			*pnMessageSize = snprintf(lpzMessage, *pnMessageSize, "%s", ERRORS[i].message);
			*pnRemedySize = snprintf(lpzRemedy, *pnRemedySize, "%s", ERRORS[i].remedy);
			return CRTK_SUCCESS;
		}
	}
	return CRTK_NOT_FOUND;
}
