package com.bravera.bravera.interfaces.event;

import com.bravera.bravera.interfaces.JavaScriptInterface;

/**
 * Utility class to dispatch events
 */
public class EventDispatcher {

	/**
	 * Instance of the javascript interface
	 */
	private final JavaScriptInterface javascriptInterface;

	/**
	 * Constructor
	 *
	 * @param javascriptInterface Instance of {@link JavaScriptInterface}
	 */
	public EventDispatcher(JavaScriptInterface javascriptInterface) {
		//load data
		this.javascriptInterface = javascriptInterface;
	}

	/**
	 * Dispatches the given event to the JS NativeWrapper
	 *
	 * @param event Event to dispatch
	 */
	public void dispatch(Event event) {
		//init vars
		String javascriptFunctionCall = getJavascriptFunctionCall(event);

		//make call
		javascriptInterface.callJSInWebview(javascriptFunctionCall, true);
	}

	/**
	 * Returns a string for JS
	 *
	 * @param event Event to dispatch
	 *
	 * @return String containing the NativeWrapper dispatch code
	 */
	private String getJavascriptFunctionCall(Event event) {
		return "if(typeof NativeWrapper===\"object\" &&"
		+ "typeof NativeWrapper.dispatchEvent===\"function\"){NativeWrapper.dispatchEvent("
		+ event.toString() + ");}";
	}
}
