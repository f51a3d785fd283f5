package config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The process-wide analytics settings: the tpk, kept as its MD5 hex, and the sw plug-in switch,
 * which starts off.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    /**
     * Volatile, so a value set on one thread is seen on others. It stays null until setTpk runs.
     */
    private volatile String tpk = null;
    private volatile boolean swPluginEnabled = false;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    // Stores the lower-case hex MD5 of the tpk's UTF-8 bytes.
    public void setTpk(String tpk) {
        try {
            // A null tpk throws a NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(tpk.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x keeps its leading zeros, so the result
            // is always 32 characters.
            this.tpk = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTpk() {
        return tpk;
    }

    /**
     * Nothing turns the switch off again once it is on.
     */
    public void enableSwPlugin() {
        swPluginEnabled = true;
    }

    public boolean isSwPluginEnabled() {
        return swPluginEnabled;
    }
}
