/*
 * Defines five marks: WAITING, WORKING, DONE, ACTION and FAILED.
 */
package org.zalvotix.admin.app

enum class FirstMark {
    WAITING,
    WORKING,
    DONE,
    ACTION,
    FAILED,
}
