/*
 * Scans the server through the bank and stores the result as the error. It clears busy once the
 * scan returns.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

suspend fun scanSshKeys(controller: Controller, server: Server, error: MutableState<String?>, busy: MutableState<Boolean>) {
    val result = controller.bank.scan(server)
    error.value = result
    busy.value = false
}
