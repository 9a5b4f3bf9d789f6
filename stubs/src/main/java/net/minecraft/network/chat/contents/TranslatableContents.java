// Stand-in of the host (Minecraft): translated text, read from the language files on the class path.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> table;

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The text a key reads as, or null if no language file names it. */
    public static synchronized String lookup(String key) {
        // The table is built once, on the first lookup, from the entries below and every
        // namespace's en_us.json, a later file overwriting earlier keys; Minecraft instead reads
        // its current Language, which can change.
        if (table == null) {
            table = new HashMap<>();
            table.put("gui.done", "Done");
            // NeoForge's config screen names its section rows with these (client helper).
            table.put("neoforge.configuration.uitext.section", "%s...");
            table.put("neoforge.configuration.uitext.sectiontext", "Edit");
            for (URL f : languageFiles()) {
                try (Reader r = new InputStreamReader(f.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    o.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                } catch (Exception e) {
                    throw new IllegalStateException("Bad language file " + f, e);
                }
            }
        }
        return table.get(key);
    }

    /** Each namespace's assets/<namespace>/lang/en_us.json in the class path's folders and jars. */
    private static List<URL> languageFiles() {
        ClassLoader loader = TranslatableContents.class.getClassLoader();
        Set<String> namespaces = new TreeSet<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName().split("/"))
                            .filter(n -> n.length > 2 && n[0].equals("assets")).forEach(n -> namespaces.add(n[1]));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the language files", e);
        }
        List<URL> files = new ArrayList<>();
        for (String ns : namespaces) {
            URL f = loader.getResource("assets/" + ns + "/lang/en_us.json");
            if (f != null) files.add(f);
        }
        return files;
    }

    @Override
    public String resolve() {
        String pattern = lookup(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) {
                rep = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index outside the arguments gives empty text here, whereas Minecraft shows
                // the whole pattern unchanged, as it also does for %d, a format it does not
                // accept.
                rep = i >= 0 && i < args.length ? text(args[i]) : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }
}
