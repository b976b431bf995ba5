// Stand-in for ML Kit's code scanner (Google Play services and a camera, which this machine lacks).
// There is no camera: whoever runs the app puts the text in front of it by setting textBeforeCamera.
// A scan answers with that text as a Barcode, and fails when there is none.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

object GmsBarcodeScanning {
    @JvmStatic
    var textBeforeCamera: String? = null

    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()

    /**
     * The options are ignored here, unlike ML Kit, which limits the scan to the formats they set.
     */
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner : OptionalModuleApi {
    fun startScan(): Task<Barcode> {
        val text = GmsBarcodeScanning.textBeforeCamera
            ?: return Tasks.forException(IllegalStateException("Nenhum codigo diante da camera."))
        return Tasks.forResult(Barcode(text))
    }
}
