package se.talromex.core.client.cache;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for caches kept on disk as Flexjson JSON. A lastFetchTime of 0 means the cache was never
 * fetched or loaded.
 */
public abstract class GenericCache <T> implements Cache {
    protected long lastFetchTime = 0;

    public GenericCache() {
        super();
    }

    @Override
    public boolean load(String fileName) {

        // Non-persistent caches report success without touching the disk, so callers need no
        // special case for them.
        if (!isPersistent()) {
            return true;
        }

        File f = new File(fileName);
        // A missing file returns false and leaves lastFetchTime as it was.
        if (!f.exists()) {
            return false;
        }
        try {

            // The lock keeps a save of this instance from interleaving with the load. The file's
            // modification time becomes the fetch time, so loaded data ages from when it was
            // written.
            synchronized (this) {

                // Create working objects:
                JSONDeserializer d = new JSONDeserializer<>();
                FileInputStream fil = new FileInputStream(fileName);
                try {
                    d = parameterizeDeserializer(d);

                    // Execute de-serialize:
                    d.deserializeInto(new InputStreamReader(fil, "UTF-8"), this);

                    // Get file timestamp:
                    lastFetchTime = f.lastModified();
                } finally {
                    // Clean up:
                    fil.close();
                }

            }

            return true;
        } catch (Exception ex) {
            // Any failure, including malformed JSON, is logged and reported as false rather than
            // thrown.
            Logger.getLogger("CDN.GenericCache").log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @Override
    public void save(String fileName) throws IOException {
        if (!isPersistent()) {
            return;
        }

        // JSON serialize functionality, Flexjson:
        JSONSerializer s = new JSONSerializer();
        synchronized (this) {
            // Opening the stream truncates an existing file before anything is written.
            FileOutputStream fil = new FileOutputStream(fileName);
            try {
                OutputStreamWriter fwr = new OutputStreamWriter(fil, "UTF-8");

                // Apply exclusions, to not save unwanted data:
                s.exclude("resource", "restClient", "age", "empty", "persistent", "*.context");
                // Subclasses get the serializer after the base exclusions, so they can add to them.
                s = parameterizeSerializer(s);

                // Execute SERIALIZE:
                s.deepSerialize(this, fwr);

                // Clean up:
                fwr.close();
            } finally {
                fil.close();
            }
        }

    }

    /**
     * De-serialization configuration.
     *
     * Inheriting classes may override this method to parameterize deserialization.
     */
    protected JSONDeserializer parameterizeDeserializer(JSONDeserializer d) {
        return d;
    }

    /**
     * Serialization configuration.
     *
     * Inheriting classes may override this method to parameterize serialization of attributes.
     */
    protected JSONSerializer parameterizeSerializer(JSONSerializer s) {
        return s;
    }

    @Override
    public final long getAge() {
        // Never fetched counts as infinitely old, so getAge() > maxAge holds for every maxAge
        // below Long.MAX_VALUE.
        if (lastFetchTime == 0) {
            return Long.MAX_VALUE;
        } else {
            long now = System.currentTimeMillis();
            // Example: fetched at 1000 ms and now 61000 ms gives an age of 60000.
            return now - lastFetchTime;
        }
    }

    /**
     * @return The last fetch time in milliseconds since UNIX epoch
     */
    public long getLastFetchTime() {
        return lastFetchTime;
    }

    /**
     * 
     * @return Should the cache store to persistent store? True unless overridden.
     */
    @Override
    public boolean isPersistent() {
        return true;
    }

}
