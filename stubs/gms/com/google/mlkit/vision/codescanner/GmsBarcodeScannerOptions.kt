// Stand-in for ML Kit's code scanner options (Google Play services, which this machine lacks).
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor(val formats: List<Int>, val autoZoom: Boolean) {
    class Builder {
        private var formats = listOf<Int>()
        private var autoZoom = false

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply { formats = listOf(format) + moreFormats.toList() }

        fun enableAutoZoom(): Builder = apply { autoZoom = true }

        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions(formats, autoZoom)
    }
}
