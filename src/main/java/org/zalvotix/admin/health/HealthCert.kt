/*
 * Holds one domain's certificate source and the days left that the alerts check.
 */
package org.zalvotix.admin.health

class HealthCert(val domain: String, val source: String, val daysLeft: Int)
