/*
 * Three possible outcomes of an unlock attempt: OK, WRONG or FAILED.
 */
package org.zalvotix.admin.app

enum class UnlockResult { OK, WRONG, FAILED }
