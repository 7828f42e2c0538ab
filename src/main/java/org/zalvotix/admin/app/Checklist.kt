package org.zalvotix.admin.app

/**
 * The setup checklist's holder on the controller. Built with the controller and kept for its
 * lifetime; nothing reads a member of it yet.
 */
class Checklist(private val c: Controller)
