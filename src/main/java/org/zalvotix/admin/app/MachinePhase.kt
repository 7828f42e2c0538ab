/*
 * Four plain phases, from running to done, unsupported or failed.
 */
package org.zalvotix.admin.app

enum class MachinePhase { RUNNING, DONE, UNSUPPORTED, FAILED }
