package org.zalvotix.admin.app

import org.zalvotix.admin.status.SshOutcome

/** One diagnosis + when it was taken. A null probe means it wasn't checked. */
class Diagnosis(val sshOpen: Boolean?, val unlockOpen: Boolean?, val ssh: SshOutcome?, val at: Long)
