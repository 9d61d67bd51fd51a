/*
 * Moves the server connection settings between a properties file and the static fields of
 * DradezoUrl. init copies the file's values into those fields when the file exists. initFirstUse
 * writes the current fields, plus the local version, only when the file does not exist yet. The
 * version service must be set before initFirstUse runs.
 */
package org.dradezo.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.dradezo.domain.DradezoUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the server settings in a properties file: the system property dradezo.settings,
 * else .dradezo/node.properties in the user's home.
 */
public class SettingsService {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsService.class);

    private VersionService versionService;

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    private File getSettingsFile() {
        // The dradezo.settings property takes priority. NodeTest sets it to a temporary file
        // before the web app starts.
        return new File(System.getProperty("dradezo.settings", System.getProperty("user.home") + "/.dradezo/node.properties"));
    }

    public void init() throws IOException {
        File file = getSettingsFile();
        // A missing file leaves every DradezoUrl field at its current value.
        if (!file.exists()) {
            return;
        }
        LOG.info("Loading settings from " + file);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        // A key that is absent keeps the field's current value as the default. parseBoolean gives
        // true only for "true" in any case, so "secure=yes" reads as false.
        DradezoUrl.IS_SECURE = Boolean.parseBoolean(settings.getProperty("secure", String.valueOf(DradezoUrl.IS_SECURE)));
        DradezoUrl.HOSTNAME = settings.getProperty("host", DradezoUrl.HOSTNAME);
        DradezoUrl.CONTEXT = settings.getProperty("context", DradezoUrl.CONTEXT);
        DradezoUrl.USERNAME = settings.getProperty("username", DradezoUrl.USERNAME);
        DradezoUrl.PASSWORD = settings.getProperty("password", DradezoUrl.PASSWORD);
    }

    public void initFirstUse() throws IOException {
        File file = getSettingsFile();
        if (file.exists()) {
            return;
        }
        LOG.info("Writing settings to " + file);
        Properties settings = new Properties();
        // Throws NullPointerException if setVersionService was never called.
        settings.setProperty("version", versionService.getLocalVersion());
        settings.setProperty("secure", String.valueOf(DradezoUrl.IS_SECURE));
        settings.setProperty("host", DradezoUrl.HOSTNAME);
        // Properties, being a Hashtable, rejects null values, so a null context is left out rather
        // than stored.
        if (DradezoUrl.CONTEXT != null) {
            settings.setProperty("context", DradezoUrl.CONTEXT);
        }
        settings.setProperty("username", DradezoUrl.USERNAME);
        settings.setProperty("password", DradezoUrl.PASSWORD);
        // getAbsoluteFile is needed because a bare relative name such as "node.properties" has a
        // null parent. mkdirs creates missing folders, such as the "first" folder that NodeTest's
        // first-use path relies on.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "Dradezo node settings");
        }
    }
}
