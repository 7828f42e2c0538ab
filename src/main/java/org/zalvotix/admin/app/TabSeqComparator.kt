package org.zalvotix.admin.app

// Orders the saved tabs by seq.
internal class TabSeqComparator : Comparator<TermTab> {
  /**
   * Ascending by seq. Ties return 0, so a stable sort keeps their existing order.
   */
  override fun compare(a: TermTab, b: TermTab): Int = compareValues(a.seq, b.seq)
}
