// Stand-in for ML Kit's barcode (Google Play services, which this machine lacks): the text a scan read.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
