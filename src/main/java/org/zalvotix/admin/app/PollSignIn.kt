package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SignIn

/** Signs in to [s] through the SSH layer, read-only or not. */
suspend fun Controller.pollSignIn(s: Server, readOnly: Boolean): SignIn = ssh.signIn(s, readOnly)
