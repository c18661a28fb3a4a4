/*
 * Converts between list positions within groups and StringPair keys.
 */
package app.browser;

public interface PositionMapper {
  StringPair pairAt(int position, int groupSize);
  int indexOf(StringPair pair);
}
