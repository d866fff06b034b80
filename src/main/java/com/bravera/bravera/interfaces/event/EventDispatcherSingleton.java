package com.bravera.bravera.interfaces.event;

import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.interfaces.JavaScriptInterface;

/**
 * Singleton for {@link EventDispatcher}
 */
public class EventDispatcherSingleton {

	/**
	 * Creates an instance of {@link EventDispatcher} and then dispatches the given event
	 *
	 * @param event Event to dispatch
	 */
	public static void dispatch(Event event) {

		//init vars
		XWalkViewActivity activity = XWalkViewActivity.getInstance();

		//check to make sure there is a valid instance of the activity
		if (activity == null) return;

		//init vars
		JavaScriptInterface javaScriptInterface = activity.getJavaScriptInterface();

		//create event dispatcher and dispatch
		new EventDispatcher(javaScriptInterface).dispatch(event);
	}
}
