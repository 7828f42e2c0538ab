package org.zalvotix.admin.domains

/**
 * The DKIM public key to publish, with its selector.
 */
class DkimKey(val selector: String, val value: String)
