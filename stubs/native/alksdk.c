/* Stand-in for the CoPilot SDK's native library (libalksdk.so): empty, so that
 * System.loadLibrary("alksdk") in com.elrorio.sdk.Copilot succeeds. The AlkMsg stand-in needs no native code. */
