/*
 * Holds a ZoneBackup together with its list of Verification results as one value.
 */
package org.zalvotix.admin.domains

class Applied(val backup: ZoneBackup, val verification: List<Verification>)
