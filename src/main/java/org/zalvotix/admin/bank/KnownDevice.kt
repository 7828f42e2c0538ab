/*
 * Immutable record pairing a fingerprint with a name, who, owner flag and source.
 */
package org.zalvotix.admin.bank

class KnownDevice(val fp: String, val name: String, val who: String, val owner: Boolean, val source: String)
