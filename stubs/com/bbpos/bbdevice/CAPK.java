// Stand-in for the BBPOS reader SDK (com.bbpos.bbdevice), which no registry serves: see BBDeviceController.
package com.bbpos.bbdevice;

/** A certification authority public key held by the reader; the stand-in holds none. */
public class CAPK {
}
