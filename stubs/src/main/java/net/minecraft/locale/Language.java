// Stand-in for Minecraft's language table: every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;

public class Language {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static final Pattern VANILLA = Pattern.compile("\\w+\\.minecraft\\.(?:.*\\.)?([a-z0-9_]+)");
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context != null) instance.load(context);
            instance.load(Language.class.getClassLoader());
        }
        return instance;
    }

    private void load(ClassLoader loader) {
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (var entry : Collections.list(jar.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) read(jar.getInputStream(entry));
                        }
                    }
                } else if (url.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Paths.get(url.toURI()))) {
                        for (Path file : dirs.map(d -> d.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            read(Files.newInputStream(file));
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Language: could not read the lang files: " + e);
        }
    }

    private void read(InputStream in) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                table.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    public boolean has(String key) { return table.containsKey(key); }

    public String getOrDefault(String key) {
        String value = table.get(key);
        if (value != null) return value;
        Matcher m = VANILLA.matcher(key);
        // As in Minecraft, a key not found in the table comes back unchanged, except for keys
        // containing a minecraft segment. Those become their last segment in title case:
        // item.minecraft.iron_ingot gives Iron Ingot, where Minecraft would return the key itself.
        if (!m.matches()) return key;
        StringBuilder b = new StringBuilder();
        for (String word : m.group(1).split("_")) {
            if (!word.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.toString();
    }

    public String format(String key, Object... args) {
        Matcher m = ARG.matcher(getOrDefault(key));
        StringBuilder b = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement = "%";
            if (!m.group(2).equals("%")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives empty text, and any conversion letter other
                // than s is treated like s; Minecraft's translation formatting rejects both.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(b);
        return b.toString();
    }
}
