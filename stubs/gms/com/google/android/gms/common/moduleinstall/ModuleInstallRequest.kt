// Stand-in for Google Play services' module install request (a host service this machine lacks):
// it only lists the APIs whose modules are asked for.
package com.google.android.gms.common.moduleinstall

import com.google.android.gms.common.api.OptionalModuleApi

class ModuleInstallRequest private constructor(val apis: List<OptionalModuleApi>) {
    class Builder {
        private val apis = mutableListOf<OptionalModuleApi>()

        fun addApi(api: OptionalModuleApi): Builder = apply { apis += api }

        fun build(): ModuleInstallRequest = ModuleInstallRequest(apis.toList())
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
