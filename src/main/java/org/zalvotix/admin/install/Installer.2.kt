package org.zalvotix.admin.install

/**
 * Each check is an extension on a nullable path, and for null every check is false.
 */
val PathId?.buys get() = this == PathId.BUY || this == PathId.BACKUP || this == PathId.MAIL || this == PathId.BACKUPS
val PathId?.backupKind get() = this == PathId.BACKUP || this == PathId.BACKUPS || this == PathId.BACKUPS_USE
val PathId?.mailKind get() = this == PathId.MAIL || this == PathId.MAIL_USE
val PathId?.fresh get() = buys || this == PathId.RENT
