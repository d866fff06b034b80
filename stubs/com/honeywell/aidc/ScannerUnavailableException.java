// Stand-in for the Honeywell scanner SDK's ScannerUnavailableException (com.honeywell.aidc), which is not served here.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
}
