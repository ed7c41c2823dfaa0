/*
 * Wraps the native binding in an object that owns one handle from CRTK_Init, and every method
 * shares that handle. A card is read by acquiring an image (or loading one from a file),
 * converting it and recognizing it, in that order. After that, getText or getCompleteScanResult
 * reads fields by name, and terminate passes the handle to CRTK_Term. Most methods reduce the
 * native status to a boolean. getText, saveImage and enumOCRText send unexpected codes to
 * throwException, which looks up the message and remedy and throws CRTKException.
 */
package de.u2d.cardscan;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardScan {
	/**
	 * Builds a new fixed-size list on each call; add or remove throws
	 * UnsupportedOperationException. getCompleteScanResult follows this order.
	 */
	public static List<String> getAllFields() {
		return Arrays.asList(CSSDK32.FIELD_NAME, CSSDK32.FIELD_NAME_PREFIX, CSSDK32.FIELD_FIRST_NAME, CSSDK32.FIELD_MIDDLE_NAME, CSSDK32.FIELD_LAST_NAME, CSSDK32.FIELD_NAME_SUFFIX,
				CSSDK32.FIELD_TITLE, CSSDK32.FIELD_COMPANY, CSSDK32.FIELD_ADDRESS, CSSDK32.FIELD_STREET, CSSDK32.FIELD_ADDR1, CSSDK32.FIELD_ADDR2, CSSDK32.FIELD_ADDR3, CSSDK32.FIELD_CITY,
				CSSDK32.FIELD_STATE, CSSDK32.FIELD_POSTAL_CODE, CSSDK32.FIELD_COUNTRY, CSSDK32.FIELD_CATEGORIES, CSSDK32.FIELD_2ND_ADDRESS, CSSDK32.FIELD_2ND_STREET, CSSDK32.FIELD_2ND_ADDR1,
				CSSDK32.FIELD_2ND_ADDR2, CSSDK32.FIELD_2ND_ADDR3, CSSDK32.FIELD_2ND_CITY, CSSDK32.FIELD_2ND_STATE, CSSDK32.FIELD_2ND_POSTAL_CODE, CSSDK32.FIELD_2ND_COUNTRY, CSSDK32.FIELD_PHONE,
				CSSDK32.FIELD_FAX, CSSDK32.FIELD_PHONE1, CSSDK32.FIELD_PHONE1_LABEL, CSSDK32.FIELD_PHONE2, CSSDK32.FIELD_PHONE2_LABEL, CSSDK32.FIELD_PHONE3, CSSDK32.FIELD_PHONE3_LABEL,
				CSSDK32.FIELD_PHONE4, CSSDK32.FIELD_PHONE4_LABEL, CSSDK32.FIELD_PHONE5, CSSDK32.FIELD_PHONE5_LABEL, CSSDK32.FIELD_PHONE6, CSSDK32.FIELD_PHONE6_LABEL, CSSDK32.FIELD_EMAIL,
				CSSDK32.FIELD_WEB_SITE, CSSDK32.FIELD_EMAIL1, CSSDK32.FIELD_EMAIL1_LABEL, CSSDK32.FIELD_EMAIL2, CSSDK32.FIELD_EMAIL2_LABEL, CSSDK32.FIELD_EMAIL3, CSSDK32.FIELD_EMAIL3_LABEL,
				CSSDK32.FIELD_EMAIL4, CSSDK32.FIELD_EMAIL4_LABEL, CSSDK32.FIELD_EMAIL5, CSSDK32.FIELD_EMAIL5_LABEL, CSSDK32.FIELD_EMAIL6, CSSDK32.FIELD_EMAIL6_LABEL, CSSDK32.FIELD_NOTES,
				CSSDK32.FIELD_OTHER);
	}

	/**
	 * The first access to CSSDK32.INSTANCE initializes it. If loading fails, that attempt throws
	 * UnsatisfiedLinkError, and any later construction throws NoClassDefFoundError because the
	 * interface failed to initialize.
	 */
	public CardScan() throws UnsatisfiedLinkError, NoClassDefFoundError {
		IntByReference rtkRef = new IntByReference();
		CSSDK32.INSTANCE.CRTK_Init(rtkRef);
		rtk = rtkRef.getValue();
	}

	/**
	 * Always throws. Both buffers hold 256 bytes, and their sizes go in as capacities. If the
	 * lookup returns CRTK_SUCCESS, each text is cut to the size written back, for example 18 bytes
	 * of message and 0 of remedy. Otherwise the exception carries "Unknown error" and an empty
	 * remedy.
	 */
	private void throwException(IntByReference nError) throws CRTKException {
		IntByReference messageSize = new IntByReference(256);
		byte[] strMessage = new byte[messageSize.getValue()];

		IntByReference remedySize = new IntByReference(256);
		byte[] strRemedy = new byte[remedySize.getValue()];
		if (CSSDK32.INSTANCE.CRTK_GetErrorMessage(nError, strMessage, messageSize, strRemedy, remedySize) == CSSDK32.CRTK_SUCCESS) {
			throw new CRTKException(nError.getValue(), new String(strMessage, 0, messageSize.getValue()), new String(strRemedy, 0, remedySize.getValue()));
		} else
			throw new CRTKException(nError.getValue(), "Unknown error", "");
	}

	public boolean checkForCard() {
		// Only CRTK_YES counts as a card; CRTK_NO and every other code give false.
		int result = CSSDK32.INSTANCE.CRTK_ScanCheckForCard(rtk);
		if (result == CSSDK32.CRTK_YES) {
			return true;
		}
		return false;
	}

	public boolean acquireImage() {
		int result = CSSDK32.INSTANCE.CRTK_ScanAcquire(rtk, 5);
		if (result == CSSDK32.CRTK_SUCCESS) {
			return true;
		}
		return false;
	}

	public boolean convertImage() {
		int result = CSSDK32.INSTANCE.CRTK_ImageConvert(rtk, null, new Pointer(0));
		if (result == CSSDK32.CRTK_SUCCESS) {
			return true;
		}
		return false;
	}

	public boolean recognize() {
		int result = CSSDK32.INSTANCE.CRTK_Recognize(rtk, null, new Pointer(0));
		if (result == CSSDK32.CRTK_SUCCESS) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stops at the first step that fails and returns false without running the later steps.
	 */
	public boolean scan() {
		if(acquireImage()) {
			if(convertImage()) {
				return recognize();
			}
		}
		return false;
	}
	
	public boolean scanImage(final String pathToImageFile) {
		if(loadImage(pathToImageFile)) {
			if(convertImage()) {
				return recognize();
			}
		}
		return false;
	}

	/**
	 * The buffer holds 256 bytes. If the call sets capacity to 4, the first 4 bytes become the
	 * string. CRTK_NO_TEXT is not treated as an error and gives null, so callers must expect null
	 * for empty fields.
	 */
	public String getText(String fieldName) throws CRTKException {
		IntByReference capacity = new IntByReference(256);
		byte[] text = new byte[capacity.getValue()];
		int result = CSSDK32.INSTANCE.CRTK_GetText(rtk, fieldName, text, capacity);
		if (result != CSSDK32.CRTK_SUCCESS && result != CSSDK32.CRTK_NO_TEXT) {
			throwException(new IntByReference(result));
		}
		if (result == CSSDK32.CRTK_NO_TEXT) {
			return null;
		}
		try {
			// ISO-8859-1 maps every byte to one char, so any bytes returned can be decoded.
			return new String(text, 0, capacity.getValue(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(text, 0, capacity.getValue());
		}
	}

	public void terminate() {
		CSSDK32.INSTANCE.CRTK_Term(rtk);
	}

	public void configureScanner() {
		CSSDK32.INSTANCE.CRTK_ScanConfigure(rtk, 0);
	}

	public void saveImage(final String pathToFile) throws CRTKException {
		int retVal = CSSDK32.INSTANCE.CRTK_ImageSave(rtk, pathToFile);
		if (retVal != CSSDK32.CRTK_SUCCESS) {
			throwException(new IntByReference(retVal));
		}
	}

	public boolean loadImage(final String pathToImageFile) {
		int retVal = CSSDK32.INSTANCE.CRTK_ImageLoad(rtk, pathToImageFile);
		if (retVal == CSSDK32.CRTK_SUCCESS) {
			return true;
		}
		return false;
	}

	public void destroyImage() {
		CSSDK32.INSTANCE.CRTK_ImageDestroy(rtk);
	}

	public void getCropRectangle(int[] left, int[] top, int[] right, int[] bottom) {
		CSSDK32.INSTANCE.CRTK_GetCropRectangle(rtk, left, top, right, bottom);
	}

	/**
	 * Callers call this with index 0, 1, 2 and so on until it returns false. The wrapper's font
	 * and size arguments are passed to the native side in the order size then font, so each one
	 * reaches the native slot of the same name.
	 */
	public boolean enumOCRText(int index, final String[] text, final int[] left, final int[] top, final int[] right, final int[] bottom, final int[] font, final int[] size) throws CRTKException {
		int retVal = CSSDK32.INSTANCE.CRTK_EnumOCRText(rtk, index, text, left, top, right, bottom, size, font);
		if (retVal == CSSDK32.CRTK_SUCCESS) {
			return true;
		} else if (retVal == CSSDK32.CRTK_NO_MORE_ITEMS) {
			// Clears the text slot so that a caller reading text[0] after the last item sees an
			// empty string, not the previous item.
			text[0] = "";
			return false;
		} else {
			throwException(new IntByReference(retVal));
		}
		// Reached only in form: throwException never returns, but Java needs a return here.
		return false;
	}
	
	public int getSkewAngle() {
		int [] skewAngle = new int[1];
		CSSDK32.INSTANCE.CRTK_GetSkewAngle(rtk, skewAngle);
		return skewAngle[0];
	}
	
	public int getRotateAngle() {
		int [] rotateAngle = new int[1];
		CSSDK32.INSTANCE.CRTK_GetRotateAngle(rtk, rotateAngle);
		return rotateAngle[0];
	}

	/**
	 * A LinkedHashMap keeps the order of getAllFields. A field with no text maps to null. A
	 * failing field becomes an error string with its code, so one bad field does not stop the
	 * rest.
	 */
	public Map<String, String> getCompleteScanResult() {
		Map<String, String> map = new LinkedHashMap<>();
		for (String field : getAllFields()) {
			String text;
			try {
				text = this.getText(field);
			} catch (CRTKException e) {
				text = "card scan error code [" + e.GetErrorCode() + "]";
			}
			map.put(field, text);
		}
		return map;
	}

	/**
	 * Set once in the constructor and passed to every native call.
	 */
	private int rtk;
}
