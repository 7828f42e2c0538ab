/*
 * Holds an HTTP status code and the response body as text.
 */
package org.zalvotix.admin.platform

public class HttpResult(public val code: Int, public val body: String)
