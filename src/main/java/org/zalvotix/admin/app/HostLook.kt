/*
 * Names three looks a host can have: good, a problem, or not known.
 */
package org.zalvotix.admin.app

enum class HostLook { GOOD, PROBLEM, UNKNOWN }
