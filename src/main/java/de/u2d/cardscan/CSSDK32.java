/*
 * JNA binding to the native library cssdk32, shared through one INSTANCE that is loaded when the
 * interface is first initialized. String constants supply the names of scanner parameters and
 * values, the recognized card fields and the phone and e-mail labels, while int constants hold
 * flags, status results and error codes. JNA maps each declared method to the native function of
 * the same name. Every call after CRTK_Init takes the int handle that CRTK_Init writes out.
 * Results come back as the int return code and through out-parameters: IntByReference, one-element
 * int arrays and caller-allocated byte buffers.
 */
package de.u2d.cardscan;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface CSSDK32 extends Library {
	/**
	 * Native.loadLibrary runs during interface initialization, so the first use of INSTANCE fails
	 * with UnsatisfiedLinkError if cssdk32 cannot be found on the library path.
	 */
	public static CSSDK32 INSTANCE = Native.loadLibrary("cssdk32", CSSDK32.class);
	public static final int CRTK_API_MAJOR_VERSION = 1;
	public static final int CRTK_API_MINOR_VERSION = 7;
	public static final int CRTK_MAX_FORMAT_NAME = 64;

	public static final String CRTK_PARAM_SCANNER_MODEL = "Model";
	public static final String CRTK_PARAM_SERIAL_NUMBER = "Serial Number";
	public static final String CRTK_PARAM_FIRMWARE_VERSION = "Firmware Version";
	public static final String CRTK_PARAM_CARD_PLACEMENT = "Card Placement";
	public static final String CRTK_VALUE_CARD_PLACEMENT_FACEUP = "Face Up";
	public static final String CRTK_VALUE_CARD_PLACEMENT_FACEDOWN = "Face Down";

	public static final String CRTK_PARAM_PORT_TYPE = "Port Type";
	public static final String CRTK_VALUE_PORT_TYPE_USB = "USB";
	public static final String CRTK_VALUE_PORT_TYPE_LPT = "LPT";

	public static final String CRTK_PARAM_PORT_NUMBER = "Port Number";
	public static final String CRTK_VALUE_PORT_NUMBER_LPT1 = "0";
	public static final String CRTK_VALUE_PORT_NUMBER_LPT2 = "1";

	public static final String CRTK_PARAM_CALIBRATED = "Calibrated";
	public static final String CRTK_VALUE_CALIBRATED_TRUE = "1";
	public static final String CRTK_VALUE_CALIBRATED_FALSE = "0";

	public static final String CRTK_PARAM_COLOR_MODE = "Color Mode";
	public static final String CRTK_VALUE_COLOR_MODE_COLOR = "COLOR";
	public static final String CRTK_VALUE_COLOR_MODE_MONOCHROME = "MONOCHROME";

	public static final String CRTK_FORMAT_BMP = "BMP";

	public static final int CRTK_RECOGNIZE_RAW_TEXT = 0x01;
	public static final int CRTK_RECOGNIZE_NO_ROTATE = 0x02;

	public static final int CRTK_CONVERT_NO_ROTATE = 0x01;

	public static final int CRTK_CHANGE_NULL = 0;
	public static final int CRTK_CHANGE_MODIFY = 1;
	public static final int CRTK_CHANGE_ADD = 2;
	public static final int CRTK_CHANGE_DELETE = 3;

	/**
	 * CardScan.getAllFields lists these field names, and each one is passed as lpszField to
	 * CRTK_GetText.
	 */
	public static final String FIELD_NAME = "Name";
	public static final String FIELD_NAME_PREFIX = "Name Prefix";
	public static final String FIELD_FIRST_NAME = "First Name";
	public static final String FIELD_MIDDLE_NAME = "Middle Name";
	public static final String FIELD_LAST_NAME = "Last Name";
	public static final String FIELD_NAME_SUFFIX = "Name Suffix";
	public static final String FIELD_TITLE = "Title";
	public static final String FIELD_COMPANY = "Company";
	public static final String FIELD_ADDRESS = "Address";
	public static final String FIELD_STREET = "Street Address";
	public static final String FIELD_ADDR1 = "Address Line 1";
	public static final String FIELD_ADDR2 = "Address Line 2";
	public static final String FIELD_ADDR3 = "Address Line 3";
	public static final String FIELD_CITY = "City";
	public static final String FIELD_STATE = "State";
	public static final String FIELD_POSTAL_CODE = "Postal Code";
	public static final String FIELD_COUNTRY = "Country";
	public static final String FIELD_CATEGORIES = "Categories";
	public static final String FIELD_2ND_ADDRESS = "2nd Address";
	public static final String FIELD_2ND_STREET = "2nd Street Address";
	public static final String FIELD_2ND_ADDR1 = "2nd Address Line 1";
	public static final String FIELD_2ND_ADDR2 = "2nd Address Line 2";
	public static final String FIELD_2ND_ADDR3 = "2nd Address Line 3";
	public static final String FIELD_2ND_CITY = "2nd City";
	public static final String FIELD_2ND_STATE = "2nd State";
	public static final String FIELD_2ND_POSTAL_CODE = "2nd Postal Code";
	public static final String FIELD_2ND_COUNTRY = "2nd Country";
	public static final String FIELD_PHONE = "Phone";
	public static final String FIELD_FAX = "Fax";
	public static final String FIELD_PHONE1 = "Phone 1";
	public static final String FIELD_PHONE1_LABEL = "Phone 1.Label";
	public static final String FIELD_PHONE2 = "Phone 2";
	public static final String FIELD_PHONE2_LABEL = "Phone 2.Label";
	public static final String FIELD_PHONE3 = "Phone 3";
	public static final String FIELD_PHONE3_LABEL = "Phone 3.Label";
	public static final String FIELD_PHONE4 = "Phone 4";
	public static final String FIELD_PHONE4_LABEL = "Phone 4.Label";
	public static final String FIELD_PHONE5 = "Phone 5";
	public static final String FIELD_PHONE5_LABEL = "Phone 5.Label";
	public static final String FIELD_PHONE6 = "Phone 6";
	public static final String FIELD_PHONE6_LABEL = "Phone 6.Label";
	public static final String FIELD_EMAIL = "E-mail";
	public static final String FIELD_WEB_SITE = "Web Page";
	public static final String FIELD_EMAIL1 = "Email 1";
	public static final String FIELD_EMAIL1_LABEL = "Email 1.Label";
	public static final String FIELD_EMAIL2 = "Email 2";
	public static final String FIELD_EMAIL2_LABEL = "Email 2.Label";
	public static final String FIELD_EMAIL3 = "Email 3";
	public static final String FIELD_EMAIL3_LABEL = "Email 3.Label";
	public static final String FIELD_EMAIL4 = "Email 4";
	public static final String FIELD_EMAIL4_LABEL = "Email 4.Label";
	public static final String FIELD_EMAIL5 = "Email 5";
	public static final String FIELD_EMAIL5_LABEL = "Email 5.Label";
	public static final String FIELD_EMAIL6 = "Email 6";
	public static final String FIELD_EMAIL6_LABEL = "Email 6.Label";
	public static final String FIELD_NOTES = "Notes";
	public static final String FIELD_OTHER = "Other";

	public static final String CRTK_PHONE_MAIN = "Main";
	public static final String CRTK_PHONE_HOME = "Home";
	public static final String CRTK_PHONE_DIRECT = "Direct";
	public static final String CRTK_PHONE_MOBILE = "Mobile";
	public static final String CRTK_PHONE_PAGER = "Pager";
	public static final String CRTK_PHONE_OTHER = "Other Phone";
	public static final String CRTK_PHONE_VOICEMAIL = "Voice Mail";
	public static final String CRTK_PHONE_OTHER_FAX = "Other Fax";

	public static final String CRTK_EMAIL_AOL = "AOL";
	public static final String CRTK_EMAIL_APPLELINK = "Applelink";
	public static final String CRTK_EMAIL_COMPUSERVE = "Compuserve";
	public static final String CRTK_EMAIL_MCIMAIL = "MCI Mail";
	public static final String CRTK_EMAIL_TELEX = "Telex";
	public static final String CRTK_EMAIL_OTHER = "Other E-mail";

	public static final int CRTK_ACCUCARD_NOTPRESENT = 0;
	public static final int CRTK_ACCUCARD_OK = 1;
	public static final int CRTK_ACCUCARD_OUTOFDATE = 2;
	public static final int CRTK_ACCUCARD_UNREACHABLE = 3;

	public static final int CRTK_MAX_FIELD_NAME = 64;
	public static final int CRTK_MAX_PARAM_NAME = 64;

	/**
	 * CardScan compares return codes against CRTK_SUCCESS, CRTK_YES, CRTK_NO_TEXT and
	 * CRTK_NO_MORE_ITEMS; it treats any other code on its exception paths as an error and passes
	 * it to CRTK_GetErrorMessage.
	 */
	public static final int CRTK_SUCCESS = 1;
	public static final int CRTK_YES = 2;
	public static final int CRTK_NO = 3;
	public static final int CRTK_NO_MORE_ITEMS = 4;
	public static final int CRTK_NO_TEXT = 5;
	public static final int CRTK_NOT_FOUND = 6;

	/**
	 * These negative codes range from -2 to -1012; they are not compared directly anywhere in
	 * CardScan and reach callers only as CRTKException error codes.
	 */
	public static final int CRTK_ERR_BAD_HANDLE = -2;
	public static final int CRTK_ERR_NO_IMAGE = -3;
	public static final int CRTK_ERR_BAD_FORMAT = -4;
	public static final int CRTK_ERR_EXPIRED = -5;
	public static final int CRTK_ERR_BAD_ARGUMENT = -6;
	public static final int CRTK_ERR_BAD_POINTER = -7;
	public static final int CRTK_ERR_INVALID_HWND = -8;
	public static final int CRTK_ERR_CANCELED = -9;
	public static final int CRTK_ERR_BAD_PASSWORD = -10;
	public static final int CRTK_ERR_OLD_FILE = -11;
	public static final int CRTK_ERR_BUFFER_TOO_SMALL = -12;
	public static final int CRTK_ERR_READ_ONLY_PARAM = -13;
	public static final int CRTK_ERR_NOT_IMPLEMENTED = -1009;
	public static final int CRTK_ERR_USER_CANCELED = -1012;

	/**
	 * JNA turns an instance of this single-method Callback into a native function pointer and
	 * calls apply whenever the native side invokes it. Its int result is handed back to the native
	 * caller.
	 */
	public interface CRTK_Delegate extends Callback {
		int apply(int eventID, Pointer param);
	}

	/**
	 * The native side writes the new handle into rtk; CardScan reads it once and stores it.
	 */
	int CRTK_Init(IntByReference rtk);

	int CRTK_Term(int rtk);

	int CRTK_ScanCheckForCard(int rtk);

	/**
	 * CardScan passes 0 for hWnd.
	 */
	int CRTK_ScanConfigure(int rtk, int hWnd);

	int CRTK_ScanAcquire(int rtk, int usOptions);

	/**
	 * The value is written into the caller's byte array; no buffer length is passed with it.
	 */
	int CRTK_ScanGetDeviceParam(int rtk, String lpszParam,
			byte[] lpszDeviceParam);

	int CRTK_ScanSetDeviceParam(int rtk, String lpszParam, String lpszValue);

	int CRTK_ScanCalibrate(int rtk);

	int CRTK_ImageSave(int rtk, String lpszFileName);

	int CRTK_ImageLoad(int rtk, String lpszFileName);

	int CRTK_ImageExport(int rtk, String lpszFileName, String lpszFormat);

	/**
	 * CardScan passes a null delegate and a zero Pointer here, so no progress callback is
	 * registered.
	 */
	int CRTK_ImageConvert(int rtk, CRTK_Delegate pProgressDelegate,
			Pointer lpProgressParam);

	int CRTK_ImageConvertEx(int rtk, CRTK_Delegate pProgressDelegate,
			Pointer lpProgressParam, int eConvertFlags);

	int CRTK_ImageDestroy(int rtk);

	int CRTK_ImageSet(int rtk, int hImage);

	/**
	 * phImage is an out-parameter; JNA passes the array as a pointer to its first element, so the
	 * result lands in phImage[0].
	 */
	int CRTK_ImageGet(int rtk, int[] phImage);

	/**
	 * Each of the four one-element arrays receives one edge of the rectangle in its element 0.
	 */
	int CRTK_GetCropRectangle(int rtk, int[] pLeft, int[] pTop, int[] pRight,
			int[] pBottom);

	int CRTK_GetSkewAngle(int rtk, int[] pnAngle);

	int CRTK_GetRotateAngle(int rtk, int[] pnAngle);

	int CRTK_Recognize(int rtk, CRTK_Delegate pProgressDelegate,
			Pointer lpProgressParam);

	int CRTK_RecognizeEx(int rtk, CRTK_Delegate pProgressDelegate,
			Pointer lpProgressParam, int eRecognizeFlags);

	/**
	 * pLength works both ways: CardScan sets it to the byte capacity of lpszValue before the call,
	 * then uses its value afterwards as the number of bytes to decode.
	 */
	int CRTK_GetText(int rtk, String lpszField, byte[] lpszValue,
			IntByReference pLength);

	int CRTK_GetTextEx(int rtk, String lpszField, byte[] lpszValue,
			int[] pLength);

	/**
	 * Enumeration is index based: callers step nIndex upward. CardScan's OCR loop stops on
	 * CRTK_NO_MORE_ITEMS.
	 */
	int CRTK_EnumText(int rtk, String lpszCategory, int nIndex,
			byte[] lpszField, String[] lpszValue);

	int CRTK_EnumTextEx(int rtk, String lpszCategory, int nIndex,
			byte[] lpszField, String[] lpszValue, int[] pLength);

	/**
	 * The parameter order here is pSize before pFontName; the CardScan wrapper takes them the
	 * other way round and swaps them back when calling.
	 */
	int CRTK_EnumOCRText(int rtk, int nIndex, String[] ppszValue, int[] pLeft,
			int[] pTop, int[] pRight, int[] pBottom, int[] pSize,
			int[] pFontName);

	/**
	 * Both version numbers come back in element 0 of their one-element arrays.
	 */
	int CRTK_GetVersion(int[] pnMajor, int[] pnMinor);

	/**
	 * Both size references are in/out: they give the buffer capacities going in, and CardScan
	 * reads them back as the text lengths to decode.
	 */
	int CRTK_GetErrorMessage(IntByReference nError, byte[] lpszMessage,
			IntByReference pnMessageSize, byte[] lpszRemedy,
			IntByReference pnRemedySize);

}
