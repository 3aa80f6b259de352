/*
 * Holds the application's settings as one JSON object loaded from melodia.conf in the working
 * directory and shared through a lazily created singleton. Loading always leaves a usable object,
 * and callers change it through getConfigObject before calling writeConfigFile to save it.
 */
package melodia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    public static final String CONFIG_FILENAME = "melodia.conf";
    private JSONObject configObject;

    private static class SingletonHolder {

        /**
         * The holder class is initialised, and the file read, only on the first getInstance call;
         * JVM class initialisation makes this happen once.
         */
        private static final Config instance = new Config(CONFIG_FILENAME);
    }

    public static Config getInstance() {
        return SingletonHolder.instance;
    }

    private Config(String configFileName) {
        this(new File(".", configFileName));
    }

    private Config(File configFile) {
        try {
            TextFileReader reader = new TextFileReader(configFile);
            try {
                configObject = new JSONObject(reader.readAll());
            } finally {
                reader.close();
            }
        } catch (JSONException ex) {
            System.err.println("Malformed config file");
        } catch (IOException ex) {
            System.err.println("Error reading config file" + configFile);
        } finally {
            // After a parse or read error the settings fall back to an empty object, so
            // getConfigObject never returns null.
            if (configObject == null) {
                configObject = new JSONObject();
            }
        }
    }

    public JSONObject getConfigObject() {
        return configObject;
    }

    public void writeConfigFile() {
        try {
            // Overwrites the whole file; any failure is only printed, so callers are not told the
            // save failed.
            FileWriter writer = new FileWriter(new File(".", CONFIG_FILENAME));
            try {
                configObject.write(writer);
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
            System.err.println("Error writing config file");
        }
    }
}
