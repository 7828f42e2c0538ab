package org.zalvotix.admin.ui

/** A confirmation prompt: its title, body text, action label and what the action does. */
internal class Ask(val title: String, val body: String, val action: String, val go: () -> Unit)
