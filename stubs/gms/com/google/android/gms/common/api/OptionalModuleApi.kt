// Stand-in for Google Play services (a host service this machine lacks): an API whose module
// ModuleInstall can fetch on demand.
package com.google.android.gms.common.api

interface OptionalModuleApi
