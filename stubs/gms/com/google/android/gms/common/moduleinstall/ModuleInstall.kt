// Stand-in for Google Play services' module install (a host service this machine lacks): there is
// nothing to download here, so every install completes at once.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ModuleInstall {
    fun getClient(context: Context): ModuleInstallClient = ModuleInstallClient()
}

class ModuleInstallClient {
    /**
     * This stub succeeds at once with null, while Play services answers with a
     * ModuleInstallResponse.
     */
    fun installModules(request: ModuleInstallRequest): Task<Void?> = Tasks.forResult(null)
}
