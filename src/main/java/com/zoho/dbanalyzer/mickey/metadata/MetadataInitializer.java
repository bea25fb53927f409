/*
 * Loads the application's database schema metadata so table definitions become available.
 * initializeDB either repoints the server home and initializes only data types, or skips all work
 * when a SeqGenState table definition already exists, or else runs the full persistence startup
 * from the conf directory. initializeMetadata then reads module data dictionaries from XML files,
 * either directly or through PersistenceInitializer, or loads modules through
 * PersistenceInitializer alone. The static isMickeyInitialized flag is shared by these paths, and
 * once it is set, later metadata loads return early. Every file path is built from serverPath, so
 * it must be set before metadata is loaded.
 */
package com.zoho.dbanalyzer.mickey.metadata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.conf.Configuration;
import com.zoho.dbanalyzer.io.ConsoleOut;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataInitializer {

    private static final Logger LOGGER = Logger.getLogger(MetadataInitializer.class.getName());

    private static boolean isMickeyInitialized = false;
    /**
     * Application home read from configuration; the conf and lib paths are built under it, and
     * initializeDB(String) can replace it.
     */
    public static String serverPath = Configuration.getString("app.home");

    @Deprecated
    public static void initializeDB() throws Exception {
        initializeDB(null);
    }

    /**
     * A non-null path replaces serverPath and initializes DataTypeManager only, without starting
     * persistence; null keeps the current serverPath and starts persistence unless metadata is
     * already present.
     */
    public static void initializeDB(String newServerHome) throws Exception {
        if(newServerHome != null) {
            serverPath = newServerHome;
            DataTypeManager.initialize(null);
        }
        else {
            RelationalAPI relApi = RelationalAPI.getInstance();
            // An existing SeqGenState definition is taken as proof that metadata is loaded, so the
            // flag is set and the heavier persistence initialization is skipped.
            if(relApi != null && MetaDataUtil.getTableDefinitionByName("SeqGenState") != null) {
                isMickeyInitialized = true;
                return;
            }
            PersistenceInitializer.initializeDBAndPers(serverPath + File.separator + "conf");
        }
    }

    @Deprecated
    public static void initializeMetadata(boolean loadMetaFromDDXml) throws Exception {
        initializeMetadata(loadMetaFromDDXml, false);
    }

    public static void initializeMetadata(boolean loadMetaFromDDXml, boolean isStandAlone) throws Exception {
        LOGGER.log(Level.INFO, "Initializing metadata.");
        // Standalone mode always takes the XML route, even when loadMetaFromDDXml is false.
        if(isStandAlone || loadMetaFromDDXml) {
            LOGGER.log(Level.INFO, "Initializing metadata from dd-xml's.");
            initializeMetadataFromDDXml(isStandAlone);
        }
        else {
            initializeMetaData();
        }
    }

    private static void initializeMetadataFromDDXml(boolean isStandAlone) throws Exception {
        if(isMickeyInitialized) {
            LOGGER.log(Level.INFO, "Metadata has already been initialized!! hence ignoring!!");
            return ;
        }
        if(isStandAlone) {
            loadModulesManually();
        }
        else{
            loadModulesUsingPI();
        }
    }

    /**
     * Loads every module named by PersistenceInitializer except persistence, matched
     * case-insensitively, passing false for both flags.
     */
    private static void initializeMetaData() throws Exception {
        if(isMickeyInitialized) {
            LOGGER.log(Level.INFO, "Metadata has already been initialized!! hence ignoring!!");
            return ;
        }
        List<String> moduleNames = PersistenceInitializer.getModuleNames();
        for(String module:moduleNames) {
            if(!module.equalsIgnoreCase("persistence")) {
                PersistenceInitializer.loadModule(module, false, false);
            }
        }
    }

    /**
     * Reads conf/module.xml, sorts its Module rows ascending by MODULEORDER and returns the
     * MODULENAME values in that order, so modules load in declared order. For example, modules
     * with orders 3, 1 and 2 come back ordered 1, 2, 3.
     */
    private static List<String> getModuleNames(String confPath) throws Exception {
        ArrayList<String> moduleNames=new ArrayList<>();
        // The file URL is percent-decoded before being rebuilt, so encoded characters such as %20
        // in the path become literal characters again.
        DataObject module = Xml2DoConverter.transform(new URL(URLDecoder.decode(new File(confPath+File.separator+"module.xml").toURI().toURL().toExternalForm(),"UTF8")));
        SortColumn col=new SortColumn("Module","MODULEORDER",true);
        module.sortRows("Module", new SortColumn[]{col});
        Iterator iterator = module.getRows( "Module" , (Criteria) null );
        while(iterator.hasNext()) {
            Row curRow = (Row) iterator.next();
            moduleNames.add((String)curRow.get("MODULENAME"));
        }
        return moduleNames;
    }

    /**
     * Returns the configured DBName. When that value is "mds" in any case, it returns the
     * DefaultDSAdapter property of the DataSourcePlugIn configuration instead. The result is null
     * when DBName is not configured.
     */
    public static String initSrcDBType() {
        String sourceDB = PersistenceInitializer.getConfigurationValue("DBName");
        if(sourceDB != null && sourceDB.equalsIgnoreCase("mds")) {
            LOGGER.log(Level.INFO, "mds ::: {0}", PersistenceInitializer.getConfigurationProps("DataSourcePlugIn"));
            sourceDB = PersistenceInitializer.getConfigurationProps("DataSourcePlugIn").getProperty("DefaultDSAdapter");
        }
        return sourceDB;
    }

    /**
     * Prefers dd-files.xml in the module directory and falls back to data-dictionary.xml. If
     * neither exists, it returns null without error. Tables are created only when a file was found
     * and createTable is true.
     */
    private static DataDictionary loadDD( String moduleName, String moduleDir, boolean createTable ) throws Exception {
        DataDictionary dataDictionary = null;
        LOGGER.log(Level.FINEST, "DD loading for {0}", moduleDir);
        String ddFileName = moduleDir+"/dd-files.xml";
        File ddFile = new File( ddFileName );
        if(!ddFile.exists()) {
            ddFileName = moduleDir+"/data-dictionary.xml";
            ddFile = new File( ddFileName );
        }
        if(ddFile.exists()) {
            dataDictionary = loadDDIntoMetadata(moduleName, moduleDir, new URL(URLDecoder.decode(ddFile.toURI().toURL().toExternalForm(),"UTF-8")) );
            if(createTable) {
                DataAccess.createTables(moduleName);            
            }
        }
        return dataDictionary;
    }

    private static DataDictionary loadDDIntoMetadata(String moduleName, String moduleDir, URL ddURL) throws Exception {
        DataDictionary dataDictionary = null;
        try {
            dataDictionary = MetaDataAccess.loadDataDictionary(ddURL, false);
            // The name check is case-sensitive, so module "Foo" with a dictionary named "foo" is
            // rejected.
            if(!moduleName.equals( dataDictionary.getName() )) {
                throw new DataAccessException("Module Name :: {"+moduleName+"} and the DataDictionary Name :: {"+dataDictionary.getName()+"} should be same");
            }
        }
        catch(Exception e) {
            ConsoleOut.println("Exception while loading DataDictionary :: "+moduleName);
            LOGGER.log(Level.INFO, "Exception while loading DataDictionary {0} :: {1} ", new Object[]{moduleName, e.getCause()});
            throw e;
        }
        return dataDictionary;
    }

    private static void loadModulesManually() throws Exception {
        // The schema browser is marked not ready before any dictionary is registered. The two base
        // dictionaries inside AdvPersistence.jar under lib are added first, ahead of the module
        // dictionaries that build on them.
        SchemaBrowserUtil.setReady( false );
        String confPath = serverPath+File.separator+"conf";
        String libPath = serverPath+File.separator+"lib";
        URL url = new URL("jar:file:"+ libPath +"/AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml");
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        url = new URL("jar:file:"+ libPath +"/AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        // The SQGen dictionary is optional, so any failure loading it is swallowed and loading
        // continues.
        try {
            File sqGenDDFile = new File(serverPath+File.separator+"conf"+File.separator+"SAS"+File.separator+"sqgendd.xml");
            if(sqGenDDFile.exists()) {
                loadDDIntoMetadata("SQGen", null, new URL(URLDecoder.decode(sqGenDDFile.toURI().toURL().toExternalForm(),"UTF-8")));
            }
        }
        catch(Exception e) {
            ;
        }
        List<String> moduleNames = getModuleNames(confPath);
        for(String moduleName : moduleNames) {
            String moduleDir = confPath+File.separator+moduleName;
            
            if(moduleName.equalsIgnoreCase("Persistence")) {
                continue;
            }
            // A module whose dictionary fails to load is skipped, so the remaining modules still
            // load and the ready flag is still restored.
            try {
                loadDD( moduleName, moduleDir, false );
            }
            catch(Exception e) {
                ;
            }
        }
        // Readiness is restored only after all modules are processed. An exception from
        // getModuleNames leaves it false and the flag unset.
        SchemaBrowserUtil.setReady( true );
        isMickeyInitialized = true;
    }

    /**
     * Follows the same module order as the manual path but delegates dictionary and personality
     * loading to PersistenceInitializer. Nothing here is caught, so one failing module stops the
     * loop and leaves the schema browser not ready and the flag false.
     */
    private static void loadModulesUsingPI() throws Exception {
        String confPath = serverPath+File.separator+"conf";
        SchemaBrowserUtil.setReady( false );
        
        List<String> moduleNames = getModuleNames(confPath);
        for(String moduleName:moduleNames) {
            if(moduleName.equalsIgnoreCase("Persistence")) {
                continue;
            }
            String moduleDir = confPath+File.separator+moduleName;
            PersistenceInitializer.loadDD( moduleName, moduleDir, false );     
            PersistenceInitializer.loadPersonality(moduleName, moduleDir);
        }
        SchemaBrowserUtil.setReady( true );
        isMickeyInitialized = true;
    }
}
