/* Stand-in for the QR scanner library's camera driver (com.google.zxing.client): no camera; CaptureActivity
 * holds one while resumed and AutoScannerView draws its frame while it has one. */
package com.google.zxing.client;

public class CameraManager {
}
