/*
 * Tone labels that Carries gives each CarryRow it builds.
 */
package org.zalvotix.admin.vpn

enum class CarryTone { GOOD, AMBER, OFF, PLAIN }
