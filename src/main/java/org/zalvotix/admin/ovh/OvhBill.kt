/*
 * One bill as OvhApi.bills builds it: id, day, amount text.
 */
package org.zalvotix.admin.ovh

class OvhBill(val id: String, val date: String?, val amount: String?)
