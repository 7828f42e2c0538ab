/*
 * Four plain states without data; declaration order fixes their ordinal and compareTo results.
 */
package org.zalvotix.admin.app

enum class DiskPhase { LOADING, READY, OLD, FAILED }
