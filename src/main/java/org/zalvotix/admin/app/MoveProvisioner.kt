package org.zalvotix.admin.app

import org.zalvotix.admin.model.ServerMove

/** Makes the new server for a move. */
interface MoveProvisioner { suspend fun make(m: ServerMove, hooks: MoveHooks): String? }
