/*
 * Pairs an app with its Verdict and the reasons behind it.
 */
package org.zalvotix.admin.app

class AppVerdict(val app: String, val verdict: Verdict, val reasons: List<String>)
