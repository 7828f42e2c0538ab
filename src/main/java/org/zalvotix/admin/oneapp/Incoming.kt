/*
 * Result kinds of IncomingLink.classify: Pair, Join, Access and Invite carry link text, Connect an
 * address and code, and Ext an id.
 */
package org.zalvotix.admin.oneapp

sealed class Incoming {
  class Pair(val text: String) : Incoming()
  class Join(val text: String) : Incoming()
  class Access(val text: String) : Incoming()
  class Invite(val text: String) : Incoming()
  class Connect(val address: String, val code: String) : Incoming()
  class Ext(val id: String, val arg: String?) : Incoming()
  object AddBackup : Incoming()
}
