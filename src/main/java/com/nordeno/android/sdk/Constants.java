package com.nordeno.android.sdk;

public class Constants {

	/**
	 * This is the literal text "null", not a null reference.
	 */
	public static final String NULL = "null";
	public static final String EMPTY_STRING = "";
	public static final String HTTP = "http";
	public static final String API = "https://api3.sdk-vendor.example/v1/";

	/**
	 * ExtraKeys and Actions each declare their own private PACKAGE that hides this one, so their
	 * keys carry the nested prefixes.
	 */
	public static final String PACKAGE = "com.nordeno.android.sdk";
	
	public static class ExtraKeys {

		/**
		 * Package for all Extra keys. 
		 */
		private static final String PACKAGE = "com.nordeno.android.sdk.extraKeys";

		//Camera
		public static final String CAMERA_CONFIGURATION = PACKAGE+".cameraConfiguration";
		public static final String CAMERA_BORDER = PACKAGE+".cameraBorder";
		public static final String CAMERA_BORDER_COLOR = PACKAGE+".cameraBorderColor";

		/**
		 * Used both as a direct Intent extra for the camera and as a key inside the arguments
		 * Bundle for the edit tools.
		 */
		public static final String EDIT_TOOLS_CONFIGURATION = PACKAGE+".editToolsConfiguration";
		/**
		 * Extra key to pass a value indicating if the data in the intent is an array.
		 */
		public static final String DATA_EXTRA = PACKAGE+".dataExtra";
		/**
		 * Extra key used by {@link IntentFactory} to fill the holding {@link Intent} with a {@link Bundle} containing arguments.
		 */
		public static final String ARGUMENTS = PACKAGE+".arguments";
		/**
		 * Extra key used to indicate if a BroadcastReceiver has been called.
		 */
		public static final String BROADCAST = PACKAGE+".broadcast";
		/**
		 * Extra key to pass the data used by a layout to fill the contained data.
		 */
		public static final String DATA = PACKAGE+".data";
		/**
		 * Extra key to pass the input file used by a Service.
		 */
		public static final String FILE_INPUT = PACKAGE+".fileInput";
		/**
		 * Extra key to pass a value indicating the file type.
		 */
		public static final String FILE_TYPE = PACKAGE+".fileType";
		/**
		 * Extra key to pass a value indicating the file scheme.
		 */
		public static final String SCHEME = PACKAGE+".scheme";
		/**
		 * Extra key to pass the output file used by a Service.
		 */
		public static final String FILE_OUTPUT = PACKAGE+".fileOutput";
		/**
		 * Extra key to pass the input file path.
		 */
		public static final String FILE_PATH = PACKAGE+".filePath";
		/**
		 * IntentFactory sets this to the same path as FILE_PATH when the file is opened.
		 */
		public static final String FILE_UNTOUCHED_PATH = PACKAGE+".fileUntouchedPath";
		/**
		 * Extra key to pass the input file Uri.
		 */
		public static final String FILE_URI = PACKAGE+".fileURI";
		/**
		 * Extra key to pass a boolean indicating if an activity is on landscape mode.
		 */
		public static final String LANDSCAPE = PACKAGE+".landscape";
		
		/**
		 * Extra key to pass the response from the SDK
		 */
		public static final String SDK_RESPONSE = PACKAGE+".sdkResponse";
		/**
		 * Extra key to used to indicate if the album picker is only used for selecting one image.
		 */
		public static final String ONE_IMAGE = PACKAGE+".oneImage";
		/**
		 * Extra key to used to indicate if the album picker should show animations or not.
		 */
		public static final String SHOW_ANIMATED = PACKAGE+".showAnimated";
		/**
		 * Intent key for the Album given to the album picker.
		 */
		public static final String ALBUM = PACKAGE+".nordeno_album";
	}
	
	public static class Actions {
		/**
		 * Package for all Actions. 
		 */
		private static final String PACKAGE = "com.nordeno.android.sdk.actions";
		public static final String MESSAGE = PACKAGE+".message";

		public static final String PROGRESS = PACKAGE+".progress";
		public static final String NETWORK = PACKAGE+".network";
	
	}
	
	/**
	 * -1 lies outside the HTTP status range, so it cannot be confused with UNEXPECTED_ERROR (500).
	 */
	public static final int NO_NETWORK_ERROR = -1;
	public static final int UNEXPECTED_ERROR = 500;
	public static final int TOAST_TIMEOUT = 2;
	/**
	 * Time used in milliseconds to consider information as outdated.
	 */
	public static final int ONE_HOUR = 3600000;
}
