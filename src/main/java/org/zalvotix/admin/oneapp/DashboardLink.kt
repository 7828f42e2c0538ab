/*
 * Plain holder for one dashboard's id, name, target URL and icon.
 */
package org.zalvotix.admin.oneapp

class DashboardLink(val id: String, val name: String, val url: String, val icon: String)
