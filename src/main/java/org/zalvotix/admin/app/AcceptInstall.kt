package org.zalvotix.admin.app

/** The name, version and fingerprint of an accepted install. */
class AcceptInstall(val name: String, val version: String, val fingerprint: String)
