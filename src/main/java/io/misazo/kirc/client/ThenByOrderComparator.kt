package io.misazo.kirc.client

/**
 * Chains ordering by registration sequence after priority.
 */
internal class ThenByOrderComparator(
  private val previous: Comparator<IrcClient.RegisteredModule>,
) : Comparator<IrcClient.RegisteredModule> {
  /**
   * Compare by [previous] ordering first, then registration order.
   *
   * @param a First module.
   * @param b Second module.
   * @return Comparison result with fallback to order.
   */
  override fun compare(a: IrcClient.RegisteredModule, b: IrcClient.RegisteredModule): Int {
    val c = previous.compare(a, b)
    // Ties under previous fall back to ascending order, so equal-priority modules keep
    // registration sequence, e.g. order 1 before order 3.
    return if (c != 0) c else compareValues(a.order, b.order)
  }
}
