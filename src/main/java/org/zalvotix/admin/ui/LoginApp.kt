package org.zalvotix.admin.ui

import org.zalvotix.admin.model.PhoneApp

/**
 * An app as the login screen sees it, with an optional install URL.
 */
class LoginApp(val app: PhoneApp, val installUrl: String?)
