package org.zalvotix.admin.app

/**
 * Every server the provider lists, with no filtering here.
 */
private suspend fun OvhHub.remoteServers() = provider.servers()
