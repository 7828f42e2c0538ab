/*
 * Declares the three possible values of a disk choice.
 */
package org.zalvotix.admin.app

enum class DiskChoice { SAVED, OWN, NONE }
