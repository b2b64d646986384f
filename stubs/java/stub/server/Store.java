// Stand-in for the app's backend, written for local runs and tests: the data the stub serves
// (stubs/data/*.json), loaded into memory, and the subscription rules both APIs apply.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

final class Store {
    static final String[] INTERMEDIATE_LEVELS = {"main", "ge", "audio", "silver"};
    static final String[] ADVANCED_LEVELS = {"advanced", "advanced+"};
    /** The app's User.Subscription.checkDate margins: a week before begin, a day after end. */
    private static final long WEEK = 7 * 24 * 3600L, DAY = 24 * 3600L;

    static final class User {
        String username;
        String password;
        String language;
        List<String> groups = new ArrayList<>();
        /** Not read from the data: nobody pays, unless test code adds a subscription. */
        transient Map<String, List<Subscription>> subscriptions = new LinkedHashMap<>();
    }

    static final class Subscription {
        long begin;
        long end;

        Subscription(long begin, long end) {
            this.begin = begin;
            this.end = end;
        }
    }

    static final class Segment {
        String segment;
        boolean ft;
        String title;
        String story;
        String transcript;
    }

    static final class Episode {
        int number;
        String date;
        boolean free;
        boolean flashcard;
        List<Segment> segments = new ArrayList<>();

        long dateSeconds() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(date).getTime() / 1000;
            } catch (ParseException e) {
                throw new IllegalStateException("Bad episode date " + date, e);
            }
        }

        Segment segment(String id) {
            for (Segment s : segments) {
                if (s.segment.equals(id)) return s;
            }
            return null;
        }
    }

    /** One programme: the listed episodes (by number) and the demo, which is never listed. */
    static final class Catalog {
        Episode demo;
        List<Episode> episodes = new ArrayList<>();
        final transient TreeMap<Integer, Episode> byNumber = new TreeMap<>();

        Episode find(int number) {
            if (demo != null && demo.number == number) return demo;
            return byNumber.get(number);
        }
    }

    static final class Glossary {
        List<String> languages = new ArrayList<>();
        Map<String, Map<String, String>> words = new LinkedHashMap<>();
    }

    static final class Session {
        int dayOfWeek;
        int hourOfDayUTC;
        int minuteOfHour;
        int durationMinutes;
    }

    static final class P2pData {
        String token;
        String target;
        String source;
        Integer number;
        String section;
        long startMinutes;
        long endMinutes;
    }

    static final class StudioData {
        String pusherKey;
        String pusherSecret;
        String tokenSecret;
        int offerMinutes;
        int handshakeSeconds;
        int conversationMinutes;
        int rolePlayMinutes;
        int historyPageSize;
        List<Session> schedule = new ArrayList<>();
        List<P2pData> p2p = new ArrayList<>();
    }

    private static final class UsersFile {
        List<User> users = new ArrayList<>();
    }

    private final File dir;
    private final Gson gson = new Gson();
    final Map<String, User> users = new HashMap<>();
    Catalog intermediate;
    Catalog advanced;
    Glossary glossary;
    StudioData studio;
    /** When the data was (re)loaded; p2p windows are relative to it. */
    long loadedAt;

    Store() {
        dir = findDataDir();
        load();
    }

    /** Everything back to the shipped data. */
    void load() {
        users.clear();
        for (User user : read("users.json", UsersFile.class).users) {
            if (user.groups == null) user.groups = new ArrayList<>();
            users.put(user.username.toLowerCase(Locale.US), user);
        }
        intermediate = readCatalog("episodes-intermediate.json");
        advanced = readCatalog("episodes-advanced.json");
        glossary = read("glossary.json", Glossary.class);
        studio = read("studio.json", StudioData.class);
        loadedAt = System.currentTimeMillis();
    }

    Catalog catalog(boolean advancedProgramme) {
        return advancedProgramme ? advanced : intermediate;
    }

    User user(String username) {
        return username == null ? null : users.get(username.trim().toLowerCase(Locale.US));
    }

    /** The user when the password matches, otherwise null. */
    User authenticate(String username, String password) {
        User user = user(username);
        if (user == null || password == null || !user.password.equals(password.trim())) return null;
        return user;
    }

    /** Any subscription record of one of the levels, whatever its dates (login's user/advanced flags). */
    static boolean holdsAny(User user, String... levels) {
        if (user == null) return false;
        for (String level : levels) {
            List<Subscription> list = user.subscriptions.get(level);
            if (list != null && !list.isEmpty()) return true;
        }
        return false;
    }

    /** A subscription of the level covers the instant, with the app's margins (User.Subscription.checkDate). */
    static boolean covers(User user, String level, long epochSec) {
        if (user == null) return false;
        List<Subscription> list = user.subscriptions.get(level);
        if (list == null) return false;
        for (Subscription s : list) {
            if (epochSec > s.begin - WEEK && epochSec < s.end + DAY) return true;
        }
        return false;
    }

    /** The app's User.hasLevel: a subscription of the level covers now. */
    static boolean hasLevel(User user, String level) {
        return covers(user, level, System.currentTimeMillis() / 1000);
    }

    static boolean isGrammar(String section) {
        return "grammar".equals(section) || "expressions".equals(section);
    }

    /**
     * Whether the user may read a paid segment of an episode dated at epochSec: intermediate
     * sections need "main", grammar and expressions "main" and "ge" (or "advanced+", as the app's
     * Script.cutoff grants); advanced sections need "advanced" or "advanced+", grammar and
     * expressions "advanced+".
     */
    static boolean canRead(User user, boolean advancedProgramme, String section, long epochSec) {
        boolean grammar = isGrammar(section);
        if (advancedProgramme) {
            if (covers(user, "advanced+", epochSec)) return true;
            return !grammar && covers(user, "advanced", epochSec);
        }
        if (grammar && covers(user, "advanced+", epochSec)) return true;
        return covers(user, "main", epochSec) && (!grammar || covers(user, "ge", epochSec));
    }

    /**
     * The access rule of the app's Offer.hasAccess for making or joining a studio offer: intermediate
     * sections need "main" now, grammar and expressions "silver"; advanced sections need an advanced
     * subscription, grammar and expressions "advanced+" now.
     */
    static boolean canPerform(User user, boolean advancedProgramme, String section) {
        boolean grammar = isGrammar(section);
        if (advancedProgramme) {
            return grammar ? hasLevel(user, "advanced+") : holdsAny(user, ADVANCED_LEVELS);
        }
        return grammar ? hasLevel(user, "silver") : hasLevel(user, "main");
    }

    JsonObject subscriptionsJson(User user) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, List<Subscription>> entry : user.subscriptions.entrySet()) {
            object.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
        }
        return object;
    }

    private Catalog readCatalog(String name) {
        Catalog catalog = read(name, Catalog.class);
        for (Episode episode : catalog.episodes) {
            episode.dateSeconds();
            catalog.byNumber.put(episode.number, episode);
        }
        return catalog;
    }

    private <T> T read(String name, Class<T> type) {
        File file = new File(dir, name);
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            T value = gson.fromJson(reader, type);
            if (value == null) throw new IllegalStateException("Empty data file " + file);
            return value;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** stubs/data under the working directory, else next to the build output this class was loaded from (target/classes). */
    private static File findDataDir() {
        File local = new File("stubs/data");
        if (new File(local, "studio.json").isFile()) return local;
        try {
            File classes = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File d = classes; d != null; d = d.getParentFile()) {
                File candidate = new File(d, "stubs/data");
                if (new File(candidate, "studio.json").isFile()) return candidate;
            }
        } catch (URISyntaxException | SecurityException | NullPointerException ignored) {
        }
        throw new IllegalStateException("stubs/data not found; run from the project root");
    }
}
