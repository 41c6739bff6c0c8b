/*
 * Selects record store entries whose data parses into a RouteRecord with exactly the given name;
 * records that fail to parse never match.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter implements RecordFilter {
  private String name;

  public RecordNameFilter(String name) {
    this.name = name;
  }

  public final boolean matches(byte[] data) {
    try {
      return new RouteRecord(data).name.equals(name);
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }
}
