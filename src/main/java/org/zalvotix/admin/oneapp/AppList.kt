package org.zalvotix.admin.oneapp

/**
 * The account's library as the relay serves it: the app tiles and the dashboards.
 */
class AppList(val tiles: List<AppTile>, val dashboards: List<DashboardLink>)
