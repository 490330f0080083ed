package io.misazo.kirc.client

/**
 * Orders modules by descending priority.
 */
internal class ModulePriorityComparator : Comparator<IrcClient.RegisteredModule> {
  /**
   * Compare two modules by descending spec priority.
   *
   * @param a First module.
   * @param b Second module.
   * @return Comparison result prioritizing higher values.
   */
  override fun compare(a: IrcClient.RegisteredModule, b: IrcClient.RegisteredModule): Int =
    compareValues(b.spec.priority, a.spec.priority)
}
