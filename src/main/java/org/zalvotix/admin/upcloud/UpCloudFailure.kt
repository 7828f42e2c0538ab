package org.zalvotix.admin.upcloud

import org.zalvotix.admin.provider.HostFailure

/**
 * A failure talking to UpCloud, carrying a status code, a message and an
 * optional link.
 */
class UpCloudFailure(code: Int, message: String, link: String? = null) : HostFailure(code, message, link)
