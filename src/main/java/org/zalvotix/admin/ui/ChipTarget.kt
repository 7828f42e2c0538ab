/*
 * Lists fourteen chip targets; declaration order fixes each constant's ordinal.
 */
package org.zalvotix.admin.ui

enum class ChipTarget { APPS, PEOPLE, LOGINS, ADDRESS, SYSTEM, HOSTING, BACKUPS, DASHBOARDS, LINKS, NOTES, DISK, INVITE, ADD_DEVICE, BLOCKED }
