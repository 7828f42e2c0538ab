/*
 * Lists the four outcomes that Ssh.classify returns for one probe.
 */
package org.zalvotix.admin.status

/**
 * HOSTKEY wins over a timeout; unrecognised failures become TRANSIENT.
 */
enum class SshOutcome { OK, AUTH, HOSTKEY, TRANSIENT }
