// Stand-in for the Honeywell scanner SDK's UnsupportedPropertyException (com.honeywell.aidc), which is not served here.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
}
