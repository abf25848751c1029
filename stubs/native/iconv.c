/* Stand-in for the native iconv library that QRcodeScanActivity loads: empty, so that
 * System.loadLibrary("iconv") finds it. */
