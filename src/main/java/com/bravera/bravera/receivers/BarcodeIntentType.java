package com.bravera.bravera.receivers;

public enum BarcodeIntentType {

	/**
	 * Datalogic barcode intent
	 */
	DATALOGIC("Datalogic", "com.datalogic.decodewedge.decode_action", "com.datalogic.decode.intentwedge.barcode_string"),

	/**
	 * Datawedge barcode intent
	 */
	DATAWEDGE("Datawedge", "android.intent.action.BRAVERA_DATAWEDGE", "com.motorolasolutions.emdk.datawedge.data_string"),

	/**
	 * BraveRa generic barcode intent
	 */
	GENERIC_BRAVERA("Generic BraveRa", "android.intent.action.BRAVERA_SCAN", "scannerdata"),

	/**
	 * Honeywell barcode intent
	 */
	HONEYWELL("Honeywell", "scan.rcv.message", null),

	/**
	 * Honeywell response intent
	 */
	HONEYWELL_RESPONSE("Honeywell-Response", "com.honeywell.decode.intent.extra.RESPONSE", null),

	/**
	 * Honeywell execute intent
	 */
	HONEYWELL_EXECUTE("Honeywell-Execute", "com.honeywell.decode.intent.action.EXECUTE", null),

	/**
	 * M3Scanner barcode intent
	 */
	M3SCANNER("M3Scanner", "android.intent.action.BRAVERA_M3SCANNER", "m3scannerdata"),

	/**
	 * Seuic barcode intent
	 */
	SEUIC("Seuic", "com.android.server.scannerservice.broadcast", "scannerdata"),

	/**
	 * Trovan barcode intent
	 */
	TROVAN("Trovan", "com.trovan.bluetooth.NEW_ID", "extra_data"),

	/**
	 * WinMate barcode intent
	 */
	WINMATE("WinMate", "android.intent.action.CONTENT_NOTIFY", "CONTENT"),

	/**
	 * ZXing barcode intent
	 */
	ZXING("ZXing", "com.google.zxing.client.android.SCAN", "SCAN_RESULT");

	/**
	 * Name of the intent type
	 */
	private final String name;

	/**
	 * Action of this intent type
	 */
	private final String action;

	/**
	 * Key of the barcode string extra
	 */
	private final String extraKey;

	/**
	 * Constructor
	 *
	 * @param name        Name of the intent type
	 * @param action      Action of the intent type
	 * @param barcodeKey  Barcode string extra key
	 */
	BarcodeIntentType(String name, String action, String barcodeKey) {
		this.name = name;
		this.action = action;
		this.extraKey = barcodeKey;
	}

	/**
	 * Getter for name
	 *
	 * @return Name of the intent type
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for action
	 *
	 * @return Action of the intent type
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Getter for barcode key
	 *
	 * @return Key of the barcode string extra
	 */
	public String getExtraKey() {
		return extraKey;
	}

	/**
	 * Returns an enum based on the given action
	 *
	 * @param action Action of the receiving intent
	 *
	 * @return BarcodeIntentType enum instance
	 */
	public static BarcodeIntentType getEnumFromAction(String action) {

		//loop through enum types
		for (BarcodeIntentType type : BarcodeIntentType.values()) {

			//return type
			if (type.getAction().equals(action)) return type;
		}

		//return null
		return null;
	}
}
