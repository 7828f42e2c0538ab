/*
 * Adds one to the controller's secretsRev counter on each call.
 */
package org.zalvotix.admin.app

fun Controller.bumpSecretsRev() { secretsRev++ }
