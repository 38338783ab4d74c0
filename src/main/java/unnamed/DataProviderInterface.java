/*
 * Contract for a data source that is set up from URLs, publishes attribute types, loads fields and
 * closes.
 */
package unnamed;

import java.net.URL;

public interface DataProviderInterface {

  public int init(URL baseUrl, URL indexUrl, String target);
  public int publishCellAttributes(String[] types);
  public int loadCellData(String[] fields);
  public void close();

}
