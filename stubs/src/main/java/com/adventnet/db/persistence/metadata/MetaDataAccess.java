/* Small stand-in for the persistence framework's class MetaDataAccess. */
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.net.URL;

public class MetaDataAccess {
  /** Parses the dictionary and registers it with MetaDataUtil. */
  public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
    DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
    MetaDataUtil.addDataDictionaryConfiguration(dd);
    return dd;
  }
}
