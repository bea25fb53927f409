/* Small stand-in for the persistence framework's class PersistenceInitializer. */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.xml.Xml2DoConverter;
import java.io.*;
import java.util.*;
import java.util.logging.Logger;

/** Sets up the application's database settings and metadata; starts and stops no database server. */
public class PersistenceInitializer {
  private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
  private static final Properties CONF = new Properties();
  private static String confDir;

  public static void initializeDBAndPers(String dir) throws Exception {
    confDir = dir;
    try (InputStream in = new FileInputStream(new File(dir, "database_params.conf"))) {
      CONF.load(in);
    }
    String type = CONF.getProperty("DBName");
    if (type.equalsIgnoreCase("mds")) {
      type = getConfigurationProps("DataSourcePlugIn").getProperty("DefaultDSAdapter");
    }
    DBAdapter adapter = new DBAdapter(type.toLowerCase(), CONF);
    RelationalAPI.getInstance().setDBAdapter(adapter);
    DataSourceManager.addDSAdapter(type.toUpperCase(), adapter);
    for (String file : new String[] {"meta-dd.xml", "data-dictionary.xml"}) {
      MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(
          PersistenceInitializer.class.getResource("/com/adventnet/db/persistence/metadata/conf/" + file)));
    }
  }

  public static String getConfigurationValue(String name) {
    return CONF.getProperty(name);
  }

  /** The settings named prefix.key, as key. */
  public static Properties getConfigurationProps(String prefix) {
    Properties props = new Properties();
    CONF.stringPropertyNames().stream().filter(k -> k.startsWith(prefix + "."))
        .forEach(k -> props.setProperty(k.substring(prefix.length() + 1), CONF.getProperty(k)));
    return props;
  }

  /** The modules of module.xml in MODULEORDER. */
  public static List<String> getModuleNames() {
    List<String> names = new ArrayList<>();
    try {
      DataObject modules = Xml2DoConverter.transform(new File(confDir, "module.xml").toURI().toURL());
      modules.sortRows("Module", new SortColumn[] {new SortColumn("Module", "MODULEORDER", true)});
      modules.getRows("Module", null).forEachRemaining(row -> names.add((String) row.get("MODULENAME")));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return names;
  }

  public static void loadModule(String name, boolean createTables, boolean populate) throws Exception {
    loadDD(name, confDir + File.separator + name, false);
  }

  /** Loads dd-files.xml, else data-dictionary.xml, of moduleDir; null when neither exists. */
  public static DataDictionary loadDD(String name, String moduleDir, boolean createTables) throws Exception {
    File file = new File(moduleDir, "dd-files.xml");
    file = file.exists() ? file : new File(moduleDir, "data-dictionary.xml");
    if (!file.exists()) {
      return null;
    }
    DataDictionary dd = MetaDataAccess.loadDataDictionary(file.toURI().toURL(), false);
    if (createTables) {
      DataAccess.createTables(name);
    }
    return dd;
  }

  public static void loadPersonality(String name, String moduleDir) {
    LOGGER.fine(() -> "No personality to load for " + name);
  }

  public static boolean onSAS() {
    return false;
  }

  public static void stopDB() {
    LOGGER.info("No database server was started, so none is stopped.");
  }

  public static void stopDB(Properties dbProps, DBAdapter adapter) {
    stopDB();
  }
}
