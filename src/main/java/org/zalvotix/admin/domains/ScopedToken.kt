/*
 * Plain holder pairing a token and its id with one domain string.
 */
package org.zalvotix.admin.domains

class ScopedToken(val id: String, val token: String, val domain: String)
