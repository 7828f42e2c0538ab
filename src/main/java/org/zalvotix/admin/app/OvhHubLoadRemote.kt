/*
 * Lists every server the hub's provider reports, passed through unchanged.
 */
package org.zalvotix.admin.app

internal suspend fun OvhHub.remoteServers() = provider.servers()
