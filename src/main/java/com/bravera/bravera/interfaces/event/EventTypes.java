package com.bravera.bravera.interfaces.event;

/**
 * Class containing event type constants
 */
public class EventTypes {

	/**
	 * Web view focus event type constant
	 */
	public static final String WEB_VIEW_FOCUS = "webViewFocus";

	/**
	 * Back button press event type constant
	 */
	public static final String BACK_BUTTON_PRESS = "backButtonPress";
}
