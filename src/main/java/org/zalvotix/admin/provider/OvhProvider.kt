package org.zalvotix.admin.provider

import kotlin.jvm.Volatile
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.OvhDedicated
import org.zalvotix.admin.ovh.OvhDedicatedHardware
import org.zalvotix.admin.ovh.OvhDedicatedNetwork
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * OVH, behind the [HostingProvider] seam.
 *
 * Two things are remembered between calls.
 *
 * **Dedicated servers.** The names OVH lists as dedicated servers are kept, so the control
 * calls know which family an id belongs to. An id not in the list goes to the VPS family,
 * and a list that cannot be read is treated as empty.
 *
 * **Boot ids.** The rescue boot entries of each dedicated server are kept, so its state can
 * say whether it is in rescue mode.
 */
class OvhProvider(
  private val p: Platform,
  private val api: () -> OvhApi?,
) : HostingProvider {
  override val type = ProviderType.OVH
  override val name = "OVH"
  override val signUpUrl = "https://www.ovhcloud.com/"
  override val creditHint =
    "New OVH customers can sometimes get free credit. Check the offers on OVH's sign-up page before you buy."

  /** True once OVH has refused to say which dedicated servers this account owns. */
  @Volatile
  var dedicatedNeedsRights = false
    private set

  /** True once OVH has actually answered about dedicated servers. */
  @Volatile
  var dedicatedSeen = false
    private set

  @Volatile private var dedicatedNames: Set<String>? = null
  private val rescueBoots = HashMap<String, Set<Long>>()

  // How long, and how often, a dedicated-server task is polled.
  var taskWaitMs: Long = 600_000
  var taskPollMs: Long = 3_000

  /** The RAID a reinstall asks for. */
  var dedicatedRaid: Int? = null

  private val noPower = "OVH cannot switch a dedicated server off or on from here. " +
    "Restart it instead, or use the OVH panel."

  private val apiClient: OvhApi
    get() = api() ?: throw Ovh.Failure(0, "OVH is not connected")

  override val shops: List<String>
    get() = OvhCatalogue.subsidiaries

  override fun plans(subsidiary: String, force: Boolean): Catalogue =
    OvhCatalogue.load(p, subsidiary, force)

  override fun stalePlans(subsidiary: String): Catalogue? = OvhCatalogue.stale(p, subsidiary)

  /** Offered when OVH refused to list the dedicated servers. */
  override val widerRights: String?
    get() = if (dedicatedNeedsRights) "Allow ${Brand.name} to see your dedicated servers" else null

  override fun servers(): List<RemoteServer> {
    val c = apiClient
    val virtual = c.vpsNames().map { name ->
      val v = c.vps(name)
      val specs = listOfNotNull(
        v.vcore?.let { "$it vCPU" },
        v.ramGb?.let { "$it GB RAM" },
        v.diskGb?.let { "$it GB disk" },
      ).joinToString(" · ")
      RemoteServer(
        provider = type,
        id = v.serviceName,
        name = v.displayName,
        ip = v.ip,
        plan = v.planName,
        specs = specs,
        place = v.datacentre,
        state = stateWords(v.state),
        expires = v.expires,
        autoRenew = v.autoRenew,
        inRescue = v.netboot == "rescue" || v.state == "rescued",
        price = v.price,
        currency = v.currency,
        priceMonths = v.priceMonths,
      )
    }
    // VPS come first. A VPS that fails to load fails the whole list, while dedicated servers fail
    // one by one.
    return virtual + dedicatedServers(c)
  }

  /**
   * The account's dedicated servers, or nothing when it has none or cannot list them.
   *
   * A 403 is remembered as a missing right, so an account with no dedicated servers and an
   * account that may not look for them can be told apart. Any other failure gives an empty
   * list, and a server that fails to load is left out.
   */
  private fun dedicatedServers(c: OvhApi): List<RemoteServer> {
    val names = try {
      c.dedicatedNames()
    } catch (e: Ovh.Failure) {
      // Only a 403 marks a missing right. Any other OVH failure leaves both flags as they were.
      // The empty set stops isDedicated from asking again, so every id is then handled as a VPS.
      if (e.code == 403) { dedicatedNeedsRights = true; dedicatedSeen = false }
      dedicatedNames = emptySet()
      return emptyList()
    } catch (_: Exception) {
      // A failure that is not an Ovh.Failure leaves dedicatedNames untouched, so isDedicated may
      // still ask OVH later.
      return emptyList()
    }
    dedicatedNeedsRights = false
    dedicatedSeen = true
    dedicatedNames = names.toSet()

    return names.mapNotNull { name ->
      try {
        val s = c.dedicated(name)
        // Hardware is optional. Without it the specs are empty and the plan name falls back
        // further.
        val hw = runCatching { c.dedicatedHardware(name) }.getOrNull()
        // A fresh list replaces the kept one. If the read fails, the last known set is used
        // instead. This runs before the state words are built, because dedicatedStateWords reads
        // rescueBoots.
        val rescues = runCatching { c.dedicatedBootIds(name, "rescue").toSet() }
          .onSuccess { rescueBoots[name] = it }
          .getOrDefault(rescueBoots[name] ?: emptySet())
        RemoteServer(
          provider = type,
          id = name,
          name = name,
          ip = s.ip,
          plan = s.range?.replaceFirstChar { it.uppercase() } ?: hw?.description?.take(40) ?: "Dedicated server",
          specs = dedicatedSpecs(hw),
          place = s.datacentre?.uppercase(),
          state = dedicatedStateWords(s),
          expires = s.expires,
          autoRenew = s.autoRenew,
          inRescue = s.bootId != null && s.bootId in rescues,
          kind = ServerKind.DEDICATED,
          hardware = hw?.let {
            ServerHardware(it.cores, it.ramGb, it.diskGroups.map { d -> DiskGroup(d.count, d.sizeGb, d.kind) }, it.hardwareRaid)
          },
        )
      } catch (_: Exception) {
        null
      }
    }
  }

  private fun dedicatedSpecs(h: OvhDedicatedHardware?): String = buildList {
    h?.cores?.let { add("$it cores") }
    h?.ramGb?.let { add("$it GB RAM") }
    // Groups with no disks are dropped. A group of 2 disks of 480 GB ssd reads "2 × 480 GB ssd",
    // and an unknown size reads "?".
    h?.diskGroups?.filter { it.count > 0 }
      ?.joinToString(" + ") { g ->
        val size = g.sizeGb?.let { "$it GB" } ?: "?"
        val kind = g.kind?.let { " $it" } ?: ""
        "${g.count} × $size$kind"
      }
      ?.takeIf { it.isNotBlank() }
      ?.let { add(it) }
  }.joinToString(" · ")

  private fun dedicatedStateWords(s: OvhDedicated): String = when {
    s.state == "hacked" || s.state == "hackedBlocked" ->
      "Locked by OVH"
    s.state == "error" ->
      "Has a fault"
    s.powerState == "poweroff" ->
      "Switched off"
    // A lock or fault outranks power-off, and power-off outranks rescue. A null bootId never
    // counts as rescue.
    s.bootId != null && s.bootId in (rescueBoots[s.serviceName] ?: emptySet()) ->
      "In rescue mode"
    else -> "Running"
  }

  /**
   * Asks OVH for the list of dedicated servers when it has not been read yet. An id that
   * cannot be placed is taken as a VPS.
   */
  fun isDedicated(id: String): Boolean =
    dedicatedNames?.contains(id) ?: (api()?.let { c ->
      try {
        // The list is kept only when it was read. After a failure the answer is false, and the
        // next call asks OVH again.
        c.dedicatedNames().toSet().also { dedicatedNames = it }.contains(id)
      } catch (_: Exception) {
        false
      }
    } ?: false)

  fun dedicatedHardware(id: String): OvhDedicatedHardware = apiClient.dedicatedHardware(id)

  fun dedicatedNetwork(id: String): OvhDedicatedNetwork = apiClient.dedicatedNetwork(id)

  /**
   * Builds the basket, states the item's required options and the location, and asks OVH
   * what it costs. The basket is kept for [buy]; it is deleted if building it fails.
   */
  override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
    val c = apiClient
    val cart = c.createCart(subsidiary)
    try {
      c.assignCart(cart)
      val item = c.addVps(cart, plan.code, plan.duration, plan.pricingMode)
      // Every option the plan requires is added to the item.
      plan.required.forEach { c.addOption(cart, item, it.code, plan.duration, plan.pricingMode) }
      c.configure(cart, item, "vps_datacenter", place.code)
      // The OS is set only for plans that offer Debian 13. Otherwise OVH's default stays.
      if (plan.hasDebian13) c.configure(cart, item, "vps_os", "Debian 13")

      val total = c.previewCheckout(cart)
      return Quote(
        provider = type,
        cartId = cart,
        plan = plan,
        place = place,
        currency = total.currency ?: plan.currency,
        withoutTax = total.withoutTax ?: plan.monthly,
        withTax = total.withTax ?: plan.monthlyWithVat,
        withTaxText = total.withTaxText,
        contracts = total.contracts,
      )
    } catch (e: Exception) {
      // Don't leave a half-built basket behind.
      c.deleteCart(cart)
      throw e
    }
  }

  /** Checks out the basket. */
  override fun buy(quote: Quote, publicKey: String?): Purchase {
    // The key is not used here.
    val order = apiClient.checkout(quote.cartId)
    return Purchase(orderId = order.orderId, payUrl = order.url)
  }

  /** Deletes the basket. */
  override fun discardQuote(quote: Quote) {
    // Does nothing when OVH is not connected.
    api()?.deleteCart(quote.cartId)
  }

  override fun restart(id: String) {
    val c = apiClient
    if (!isDedicated(id)) {
      c.reboot(id)
      return
    }
    // A dedicated server's restart is a task; wait for it to finish.
    waitTask(
      c, id,
      c.rebootDedicated(id),
      failed = "OVH could not restart the server.",
      timedOut = "The restart is taking longer than expected. Check the OVH panel.",
    )
  }

  /**
   * May call OVH, through isDedicated, to place the id.
   */
  override fun canPower(id: String) = !isDedicated(id)

  override fun powerOn(id: String) {
    if (isDedicated(id)) throw Ovh.Failure(0, noPower)
    apiClient.start(id)
  }

  override fun powerOff(id: String) {
    if (isDedicated(id)) throw Ovh.Failure(0, noPower)
    apiClient.stop(id)
  }

  /** Waits for a dedicated-server task to be done or to fail, for up to [taskWaitMs]. */
  private fun waitTask(c: OvhApi, id: String, task: Long, failed: String, timedOut: String) {
    var waited = 0L
    // Only sleep time is counted, not the time spent calling OVH. With 600_000 and 3_000 that is
    // up to 201 polls.
    while (waited <= taskWaitMs) {
      when (c.dedicatedTaskState(id, task)) {
        "done" -> return
        "cancelled", "ovhError", "customerError" -> throw Ovh.Failure(0, failed)
        else -> p.sleep(taskPollMs)
      }
      // coerceAtLeast(1) keeps a zero or negative poll time from looping forever. With 0 the loop
      // ends after taskWaitMs + 1 polls.
      waited += taskPollMs.coerceAtLeast(1)
    }
    throw Ovh.Failure(0, timedOut)
  }

  /**
   * The rescue boot entry to use: the only one, else the first whose name or description
   * mentions "pro", else the first.
   */
  private fun rescueBoot(c: OvhApi, id: String): Long {
    val rescues = c.dedicatedBootIds(id, "rescue")
    if (rescues.isEmpty()) throw Ovh.Failure(0, "OVH has no rescue system for this server.")
    // A single entry is taken without asking OVH about its name.
    if (rescues.size == 1) return rescues.first()
    return rescues.firstOrNull { boot ->
      val (s, d) = c.dedicatedBoot(id, boot)
      // Case-insensitive substring, so "Rescue-PRO" matches.
      listOfNotNull(s, d).joinToString(" ").lowercase().contains("pro")
    } ?: rescues.first()
  }

  /**
   * Turns rescue on or off.
   *
   * A VPS switches its netboot setting. A dedicated server is pointed at a rescue boot
   * entry, or, to turn rescue off, at its own disk.
   */
  override fun rescue(id: String, on: Boolean, publicKey: String?) {
    val c = apiClient
    if (!isDedicated(id)) {
      c.setNetboot(id, if (on) "rescue" else "local")
      return
    }
    if (on) {
      // Put the key in first, so rescue comes up holding it.
      if (!publicKey.isNullOrBlank()) c.setDedicatedRescueKey(id, publicKey)
      val boot = rescueBoot(c, id)
      c.setDedicatedBoot(id, boot)
      // Records the entry at once, so the state says rescue before the next servers() call
      // refreshes the set. Turning rescue off leaves the set alone, because the disk entry is not
      // in it.
      rescueBoots[id] = (rescueBoots[id] ?: emptySet()) + boot
    } else {
      val disk = c.dedicatedBootIds(id, "harddisk").firstOrNull()
        ?: throw Ovh.Failure(0, "OVH did not say how to start this server from its own disk.")
      c.setDedicatedBoot(id, disk)
    }
  }

  override val canResize: Boolean
    get() = true

  override val resizeNote: String
    get() = "OVH restarts the server to apply the new size. From here a server can only move to a bigger plan, not back to a smaller one."

  private fun specsOf(plan: Plan): String = "${plan.cpu} vCPU · ${plan.ramGb} GB · ${plan.diskGb} GB"

  /** The server's current plan and the plans OVH offers to move it to, cheapest first. */
  override fun resizeChoices(id: String, subsidiary: String): ResizeChoices {
    val c = apiClient
    val opts = c.upgradeOptions(id)
    val cat = runCatching { plans(subsidiary) }.getOrNull()
    // A 20 % rate gives 1.2, so a listed 10.0 becomes 12.0. With no catalogue the factor is 1.0
    // and listed prices are shown without VAT.
    val vat = 1 + (cat?.vatPct ?: 0.0) / 100.0
    val now = c.vps(id)

    fun option(code: String, productName: String?, listed: Double?, listedCur: String?, current: Boolean): ResizeOption {
      val plan = cat?.plans?.firstOrNull { it.code == code }
      val name = plan?.name ?: productName ?: code
      val specs = plan?.let { specsOf(it) } ?: ""
      // Listed prices come without VAT, so the catalogue's rate is added to them.
      val monthly = if (plan != null) plan.monthlyWithVat else listed?.let { it * vat }
      val currency = plan?.currency ?: listedCur ?: cat?.currency
      return ResizeOption(code, name, specs, monthly, currency, current)
    }

    val currentPlan = cat?.plans?.firstOrNull { it.code == now.planName }
    val currentName = currentPlan?.name ?: now.planName
    val currentSpecs = listOfNotNull(
      now.vcore?.let { "$it vCPU" },
      now.ramGb?.let { "$it GB" },
      now.diskGb?.let { "$it GB" },
    ).joinToString(" · ")
    // The server's own price only counts as monthly when it is billed per month.
    val currentMonthly = if (currentPlan != null) {
      currentPlan.monthlyWithVat
    } else {
      // A missing period counts as one month. A 12-month price gives no monthly figure.
      now.price?.takeIf { (now.priceMonths ?: 1) == 1 }
    }
    val currentCurrency = currentPlan?.currency ?: now.currency
    val current = ResizeOption(now.planName, currentName, currentSpecs, currentMonthly, currentCurrency, true)

    val options = opts
      .filter { it.planCode != now.planName }
      .map { option(it.planCode, it.productName, it.monthly, it.currency, false) }
      .sortedWith(compareBy<ResizeOption>({ it.monthly ?: Double.MAX_VALUE }, { it.name }))
    return ResizeChoices(current, options)
  }

  override fun resizeQuote(id: String, option: ResizeOption, current: ResizeOption?): ResizeQuote {
    val pre = apiClient.previewUpgrade(id, option.code)
    val currency = pre.currency ?: option.currency ?: ""
    return ResizeQuote(option, current, currency, pre.withTax, pre.withTaxText, pre.contracts, resizeNote)
  }

  override fun resizeOrder(id: String, option: ResizeOption): Purchase {
    val order = apiClient.orderUpgrade(id, option.code)
    return Purchase(orderId = order.orderId, payUrl = order.url)
  }

  /**
   * Polls the server until it runs on the new plan, telling [step] what it is waiting for.
   * False when it has not come back within [waitMs].
   */
  override fun resizeWait(
    id: String,
    option: ResizeOption,
    from: String,
    step: (String) -> Unit,
    waitMs: Long,
    pollMs: Long,
  ): Boolean {
    val c = apiClient
    var seenBusy = false
    var said = ""
    var waited = 0L
    while (waited <= waitMs) {
      // A failed read counts as one poll. It is not treated as a failure.
      val v = runCatching { c.vps(id) }.getOrNull()
      if (v != null) {
        val busy = v.state in setOf("upgrading", "installing", "rebooting", "maintenance")
        if (busy) seenBusy = true
        val words = when {
          busy -> "OVH is resizing the server"
          // Only before any busy state has been seen and while the plan is still the old one.
          !seenBusy && v.planName == from -> "OVH is getting ready"
          else -> "Waiting for it to start again"
        }
        // step hears each message once, when it changes, not on every poll.
        if (words != said) {
          said = words
          step(words)
        }
        // The resize is done once the server runs on the asked-for code. It is also done once it
        // has been busy and now runs on any plan other than from, because OVH may report a
        // different code.
        if (!busy && v.state == "running" && (v.planName == option.code || seenBusy && v.planName != from)) {
          return true
        }
      }
      p.sleep(pollMs)
      waited += pollMs.coerceAtLeast(1)
    }
    return false
  }

  fun debianTemplate(names: List<String>): String? {
    // A plain Debian 13 template, matched by its whole name.
    val plain = Regex("(?i)debian[_-]?13(_64)?")
    return names.firstOrNull { plain.matches(it) }
  }

  /**
   * Reinstalls to Debian 13.
   *
   * A dedicated server is reinstalled from a template, a VPS is rebuilt from an image.
   * Either way the task is polled until it is done, fails, or takes longer than [waitMs].
   */
  override fun reinstall(id: String, publicKey: String, step: (String) -> Unit, waitMs: Long, pollMs: Long) {
    val c = apiClient
    if (isDedicated(id)) {
      step("Looking for Debian 13")
      val template = debianTemplate(c.dedicatedTemplates(id))
        ?: throw Ovh.Failure(0, "OVH has no plain Debian 13 for this server.")
      step("Asking OVH to reinstall")
      val task = c.reinstallDedicated(
        id, template, publicKey = publicKey, softwareRaid = dedicatedRaid,
      )
      step("OVH is installing Debian 13")
      // The same polling rule as waitTask, but bounded by the caller's waitMs and pollMs.
      var waited = 0L
      while (waited <= waitMs) {
        when (c.dedicatedTaskState(id, task)) {
          "done" -> return
          "cancelled", "ovhError", "customerError" -> throw Ovh.Failure(0, "OVH could not finish the reinstall.")
          else -> p.sleep(pollMs)
        }
        waited += pollMs.coerceAtLeast(1)
      }
      throw Ovh.Failure(0, "The reinstall is taking longer than expected. Check the OVH panel.")
    }

    step("Looking for Debian 13")
    // The exact name first, then a plain image whose name starts with it.
    val all = c.images(id)
    // Case and surrounding spaces are ignored.
    val image = all.firstOrNull { (_, nm) -> nm.trim().equals("Debian 13", true) }
      ?: all.firstOrNull {
        val n = it.second
        // "Debian 13 - Docker" is rejected, because a " - " marks an image with extras.
        n.startsWith("Debian 13", true) && !n.contains(" - ")
      }
      ?: throw Ovh.Failure(0, "OVH has no plain Debian 13 for this server.")

    step("Asking OVH to reinstall")
    val task = c.rebuild(id, image.first, publicKey)

    step("OVH is installing Debian 13")
    var waited = 0L
    while (waited <= waitMs) {
      when (c.taskState(id, task)) {
        "done" -> return
        "error", "cancelled" -> throw Ovh.Failure(0, "OVH could not finish the reinstall.")
        else -> p.sleep(pollMs)
      }
      waited += pollMs.coerceAtLeast(1)
    }
    throw Ovh.Failure(0, "The reinstall is taking longer than expected. Check the OVH panel.")
  }

  companion object {
    /**
     * OVH's own state, in the words an owner reads. Other states are shown as they are,
     * with a capital first letter.
     */
    fun stateWords(s: String) = when (s) {
      "running" -> "Running"
      "rebooting" -> "Restarting"
      "maintenance" -> "Maintenance"
      "installing" -> "Installing"
      "upgrading" -> "Upgrading"
      "backuping" -> "Backing up"
      "rescued" -> "In rescue mode"
      "stopped" -> "Switched off"
      else -> s.replaceFirstChar { it.uppercase() }
    }
  }
}
