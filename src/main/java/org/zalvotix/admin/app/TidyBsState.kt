/*
 * Six fixed states, declared in order from NONE through FAILED.
 */
package org.zalvotix.admin.app

enum class TidyBsState { NONE, WAITING, WORKING, DONE, OLD, FAILED }
