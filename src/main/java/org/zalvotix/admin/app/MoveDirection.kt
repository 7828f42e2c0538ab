/*
 * Carries app and tool ids plus source name, target name and app.
 */
package org.zalvotix.admin.app

class MoveDirection(val appId: String, val toolId: String, val fromName: String, val toName: String, val toApp: String)
