package org.zalvotix.admin.domains

/**
 * How an [Edit] applies to its record set: add to it, set it outright, delete it, or
 * delete only the given values.
 */
enum class EditMode { ADD, SET, DELETE, DELETE_VALUES }
