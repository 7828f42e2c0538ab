/*
 * Powers off through the provider by serviceName; a null serviceName throws.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

private suspend fun OvhHub.powerOff(s: Server) = provider.powerOff(s.provider.serviceName!!)
