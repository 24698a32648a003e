/*
 * Native entry points through which the receiver hands firmware status strings to native code.
 */
package ru.quaralix.wso;

class SystemServiceResponseReceiverJavaNatives {
	public static native void firmwareReadyDetected(String found);
	public static native void firmwareDownloadProcessDescription(String description);
}
