package breeds;

import android.content.res.AssetManager;

import com.quarinex.scanner.MainApp;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All breeds, read once from the asset breeds.json. */
public class BreedRepository {
    public static final String ASSET = "breeds.json";
    private static BreedRepository instance;

    private final Map<String, Breed> byKey = new LinkedHashMap<>();
    private ArrayList<Breed> closedWorld, official;
    private Map<String, Breed> aliases;

    private BreedRepository(AssetManager assets) throws IOException {
        try (InputStream in = assets.open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONArray a = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                Breed b = new Breed(a.getJSONObject(i));
                byKey.put(b.getKey(), b);
            }
        } catch (JSONException e) {
            throw new IOException("Invalid breed data in " + ASSET, e);
        }
    }

    public static synchronized boolean isInitialized() { return instance != null; }

    /** Loads the breed data from the given assets (once). */
    public static synchronized BreedRepository init(AssetManager assets) throws IOException {
        if (instance == null) instance = new BreedRepository(assets);
        return instance;
    }

    public static synchronized BreedRepository getInstance() {
        if (instance == null) {
            try {
                init(MainApp.getAppContext().getAssets());
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the breed data", e);
            }
        }
        return instance;
    }

    /** The breed with the key, or null. */
    public Breed findBreed(String key) { return byKey.get(key); }

    /** The breed with the key; an unknown key is an IllegalArgumentException. */
    public Breed getBreed(String key) {
        Breed b = byKey.get(key);
        if (b == null) throw new IllegalArgumentException("Unknown breed key: " + key);
        return b;
    }

    public ArrayList<Breed> getAllBreeds() { return new ArrayList<>(byKey.values()); }

    /** Breeds the classifier knows (closed world and supported). */
    public synchronized ArrayList<Breed> getSupportedClosedWorldBreeds() {
        if (closedWorld == null) preloadClosedWorldBreeds();
        return new ArrayList<>(closedWorld);
    }

    public synchronized ArrayList<Breed> getOfficialBreeds() {
        if (official == null) preloadOfficialBreeds();
        return new ArrayList<>(official);
    }

    /** The breeds offered by default: the official ones. */
    public ArrayList<Breed> getDefaultBreeds() { return getOfficialBreeds(); }

    public synchronized void preloadClosedWorldBreeds() {
        closedWorld = new ArrayList<>();
        for (Breed b : byKey.values()) if (b.isClosedWorldClass() && b.isSupported()) closedWorld.add(b);
    }

    public synchronized void preloadOfficialBreeds() {
        official = new ArrayList<>();
        for (Breed b : byKey.values()) if (b.isOfficial()) official.add(b);
    }

    public synchronized void preloadAliases() {
        aliases = new LinkedHashMap<>();
        for (Breed b : byKey.values())
            for (Breed.Alias a : b.getAliases()) aliases.put(a.getText().toLowerCase(), b);
    }

    /** The breed with this name or alias (case-insensitive), or null. */
    public synchronized Breed findByName(String text) {
        if (aliases == null) preloadAliases();
        String t = text.trim().toLowerCase();
        for (Breed b : byKey.values()) if (b.getName().toLowerCase().equals(t)) return b;
        return aliases.get(t);
    }

    /** Known breeds whose name or alias contains the text, in data order. */
    public List<Breed> search(String text) {
        List<Breed> found = new ArrayList<>();
        for (Breed b : byKey.values()) if (text == null || b.matches(text)) found.add(b);
        return found;
    }

    /** The article title of the breed in the language, or null when the data has none. */
    public String findWikiTitle(Breed breed, String language) { return breed.getWikiTitle(language); }
}
