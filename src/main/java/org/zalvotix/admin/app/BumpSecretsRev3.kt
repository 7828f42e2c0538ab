/*
 * Same as bumpSecretsRev: adds one to the controller's secretsRev counter.
 */
package org.zalvotix.admin.app

fun Controller.bumpSecretsRev3() { secretsRev++ }
