/*
 * Declares four step states; their ordinals follow declaration order, from PENDING first to FAILED
 * last.
 */
package org.zalvotix.admin.app

enum class JobStep { PENDING, ACTIVE, DONE, FAILED }
