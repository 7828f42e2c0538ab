/*
 * Groups detail rows, in their given order, under one title.
 */
package org.zalvotix.admin.app

class DetailSection(val title: String, val rows: List<DetailRow>)
