// Stand-in for the app's backend, written for local runs and tests: the app API under /app/
// (login, episode lists and episodes, tooltip language, studio tokens), the episode audio under
// /audio/ and the flashcard PDFs under /download/.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the /app/ endpoints from a Store and builds the audio and flashcard downloads from the
 * same episode data; a request that cannot be served ends by throwing Call.Failure with an HTTP
 * status instead of returning a reply.
 */
final class AppApi {
    /**
     * Marker line inside a story or transcript: the text after it is withheld from readers who may
     * not read the whole segment, and the marker itself is never sent in an episode reply.
     */
    static final String CUTOFF = "NO-SUBSCRIPTION CUTOFF";
    /**
     * A tooltip is written {word=translation}; group 1 is the word and group 2 the translation,
     * both matched lazily so two tooltips on one line stay separate.
     */
    private static final Pattern TOOLTIP = Pattern.compile("\\{(.*?)=(.*?)\\}");
    /**
     * Groups: the four-digit year, the folder of three lowercase letters and four digits, a lazy
     * prefix, the episode number and the file name. Because the prefix is lazy, "x12-news0.mp3"
     * gives prefix "x", number 12 and name "news0".
     */
    private static final Pattern AUDIO = Pattern.compile("^/audio/(\\d{4})/([a-z]{3}\\d{4})/([^/]*?)(\\d+)-([a-z0-9+]+)\\.mp3$");
    private static final Pattern PDF = Pattern.compile("^/download/(\\d+)/free-flashcards/?$");

    private final Store store;
    /**
     * Counts guest tokens since the last reset, so guest names run guest-1, guest-2 and so on.
     */
    private int guests = 0;
    /** The old levels whose upgrade_level request gets the whole text: none, unless test code adds them. */
    final Set<String> upgradeLevels = new HashSet<>();

    AppApi(Store store) {
        this.store = store;
    }

    /** path is the part after /app/. */
    void handle(Call call, String path) throws IOException {
        // The match is exact: a trailing slash or any other path falls to the 404 branch.
        switch (path) {
            case "login":
                call.reply(login(call));
                break;
            case "language":
                call.reply(language(call));
                break;
            case "v2/list":
                call.reply(list(false));
                break;
            case "adv/list":
                call.reply(list(true));
                break;
            case "v2/episode":
                call.reply(episode(call, false));
                break;
            case "adv/episode":
                call.reply(episode(call, true));
                break;
            case "token/main":
                call.reply(token(call, "int"));
                break;
            case "token/advanced":
                call.reply(token(call, "adv"));
                break;
            default:
                throw new Call.Failure(404, "No such endpoint /app/" + path);
        }
    }

    /**
     * reason 0 with the account, or reason 1 (wrong credentials) / 2 (missing) with a message, always
     * as HTTP 200. user / advanced: the account holds an intermediate / advanced subscription.
     */
    private JsonObject login(Call call) {
        String username = call.param("username");
        String password = call.param("password");
        JsonObject reply = new JsonObject();
        Store.User user = null;
        // Both fields are checked before authenticating, so a missing field gives reason 2 even
        // when the other one is wrong.
        if (blank(username) || blank(password)) {
            reply.addProperty("reason", 2);
            reply.addProperty("message", "Please enter your username and password");
        } else {
            user = store.authenticate(username, password);
            if (user == null) {
                reply.addProperty("reason", 1);
                reply.addProperty("message", "Wrong username or password");
            } else {
                reply.addProperty("reason", 0);
                reply.addProperty("message", "Welcome, " + user.username);
            }
        }
        // These fields are present on every outcome, as null or empty when login failed, so the
        // reply keeps one shape.
        reply.addProperty("username", user == null ? null : user.username);
        reply.addProperty("language", user == null ? null : user.language);
        JsonArray groups = new JsonArray();
        if (user != null) for (String group : user.groups) groups.add(group);
        reply.add("groups", groups);
        reply.addProperty("user", Store.holdsAny(user, Store.INTERMEDIATE_LEVELS));
        reply.addProperty("advanced", Store.holdsAny(user, Store.ADVANCED_LEVELS));
        reply.add("subscriptions", user == null ? new JsonObject() : store.subscriptionsJson(user));
        return reply;
    }

    /** Records the tooltip language ("null" clears it). */
    private JsonObject language(Call call) {
        Store.User user = credentials(call);
        if (user == null) throw new Call.Failure(401, "Wrong username or password");
        String language = call.param("language");
        // A blank value or the literal text "null" clears the language; anything else is stored
        // trimmed.
        user.language = blank(language) || language.equals("null") ? null : language.trim();
        JsonObject reply = new JsonObject();
        reply.addProperty("reason", 0);
        reply.addProperty("language", user.language);
        return reply;
    }

    /** {"<number>":"yyyyMMdd"} for the listed episodes (the demo is never listed). */
    private JsonObject list(boolean advanced) {
        JsonObject reply = new JsonObject();
        // Keys are the episode numbers as strings, values the episode's date text.
        for (Store.Episode episode : store.catalog(advanced).byNumber.values()) {
            reply.addProperty(String.valueOf(episode.number), episode.date);
        }
        return reply;
    }

    /**
     * {segments, flashcard}. Every segment comes untagged and once more per tooltip language as
     * "xx#<segment>". Text after the cutoff line is left out (cutoff true) unless the reader may read
     * it: the credentials' subscription covers the episode date (Store.canRead), or upgrade_level
     * names an honoured level (upgradeLevels) that had it (gold/silver: all; bronze: all but grammar
     * and expressions).
     */
    private JsonObject episode(Call call, boolean advanced) {
        int number = number(call.require("episode"));
        Store.Episode episode = store.catalog(advanced).find(number);
        if (episode == null) throw new Call.Failure(404, "No episode " + number);
        String upgrade = call.param("upgrade_level");
        Store.User reader = null;
        // Credentials are checked only when a username is sent; a username with a wrong password
        // is refused with 401 instead of being read as anonymous.
        if (!blank(call.param("username"))) {
            reader = credentials(call);
            if (reader == null) throw new Call.Failure(401, "Wrong username or password");
        }
        List<String> languages = new ArrayList<>();
        // The null entry comes first, so the untagged copies lead and one tagged copy per glossary
        // language follows; 3 segments and 2 languages give 9 entries.
        languages.add(null);
        languages.addAll(store.glossary.languages);

        JsonArray segments = new JsonArray();
        for (String language : languages) {
            for (Store.Segment segment : episode.segments) {
                boolean full;
                // A free episode is always whole. When upgrade_level is sent it alone decides, and
                // the reader's own subscription is not consulted.
                if (episode.free) {
                    full = true;
                } else if (upgrade != null) {
                    full = upgradeCovers(upgrade, segment.segment);
                } else {
                    full = Store.canRead(reader, advanced, segment.segment, episode.dateSeconds());
                }
                JsonObject json = new JsonObject();
                json.addProperty("segment", language == null ? segment.segment : language + "#" + segment.segment);
                // True only when text was actually withheld: the segment is not whole and its
                // story or transcript holds the marker; the title is never cut.
                json.addProperty("cutoff", !full && (hasCutoff(segment.story) || hasCutoff(segment.transcript)));
                json.addProperty("ft", segment.ft);
                json.addProperty("title", localise(segment.title, language));
                // Cutting happens before localising, so glossary tooltips are added only to text
                // that is sent.
                json.addProperty("story", localise(cut(segment.story, full), language));
                json.addProperty("transcript", localise(cut(segment.transcript, full), language));
                segments.add(json);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("segments", segments);
        reply.addProperty("flashcard", episode.flashcard);
        return reply;
    }

    /** {token, source}: a signed token for the account, or for a new guest name without credentials. */
    private JsonObject token(Call call, String source) {
        String name;
        if (!blank(call.param("username"))) {
            Store.User user = credentials(call);
            if (user == null) throw new Call.Failure(401, "Wrong username or password");
            name = user.username;
        } else {
            // Pre-increment, so the first guest is guest-1, not guest-0.
            name = "guest-" + (++guests);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", Tokens.issue(store.studio.tokenSecret, name, source));
        reply.addProperty("source", source);
        return reply;
    }

    /**
     * AUDIO + yyyy/MMMddyy/<prefix><number>-<name>.mp3, where name is news0 (intro), newsN
     * (news-(N-1)) or the segment id. The folder must be the episode's date. A silent MP3 whose
     * length follows the segment's word count, so its size is stable.
     */
    void audio(Call call) throws IOException {
        Matcher m = AUDIO.matcher(call.path);
        if (!m.matches()) throw new Call.Failure(404, "No such audio");
        String folder = m.group(1) + "/" + m.group(2);
        String prefix = m.group(3);
        int number = number(m.group(4));
        String name = m.group(5);
        // news0 maps to intro and newsN to news-(N-1), so news3 reads segment news-2; any other
        // name is taken as the segment id itself.
        String segmentId = name.equals("news0") ? "intro"
                : name.matches("news\\d+") ? "news-" + (Integer.parseInt(name.substring(4)) - 1) : name;
        Store.Episode episode = null;
        Store.Segment segment = null;
        // The catalog named by the prefix ("adv" in any case) is tried first and the other one
        // second; a candidate counts only when its date folder matches the path and it has the
        // segment.
        boolean preferAdvanced = prefix.toLowerCase(Locale.US).contains("adv");
        for (boolean advanced : new boolean[]{preferAdvanced, !preferAdvanced}) {
            Store.Episode candidate = store.catalog(advanced).find(number);
            if (candidate == null || !folder(candidate).equals(folder)) continue;
            Store.Segment s = candidate.segment(segmentId);
            if (s != null) {
                episode = candidate;
                segment = s;
                break;
            }
        }
        if (segment == null) throw new Call.Failure(404, "No audio " + call.path);
        int words = words(segment.title) + words(segment.story) + words(segment.transcript);
        // 0.6 seconds per word with a floor of 15: 100 words give 60 seconds, 20 words give 12 and
        // so 15.
        int seconds = Math.max(15, (int) Math.round(words * 0.6));
        byte[] mp3 = Media.mp3(prefix + episode.number + "-" + name, seconds);
        call.send(200, "audio/mpeg", mp3);
    }

    /**
     * SERVER + download/<n>/free-flashcards/[?switch_lang=i]: a PDF listing the episode's tooltip
     * words, translated into tooltip language i when given.
     */
    void pdf(Call call) throws IOException {
        Matcher m = PDF.matcher(call.path);
        if (!m.matches()) throw new Call.Failure(404, "No such download");
        int number = number(m.group(1));
        // The intermediate catalog is tried first; the advanced one is used when that episode is
        // missing or has no flashcards.
        Store.Episode episode = store.intermediate.find(number);
        if (episode == null || !episode.flashcard) episode = store.advanced.find(number);
        if (episode == null || !episode.flashcard) throw new Call.Failure(404, "No flashcards for episode " + number);
        String language = null;
        String index = call.param("switch_lang");
        if (!blank(index)) {
            // A non-numeric index fails in number() with 400; a number outside the language list
            // fails here with 400.
            int i = number(index);
            if (i < 0 || i >= store.glossary.languages.size()) throw new Call.Failure(400, "No language " + index);
            language = store.glossary.languages.get(i);
        }
        List<String> lines = new ArrayList<>();
        lines.add("News in Slow English - free flashcards");
        lines.add("Episode #" + episode.number + " (" + episode.date + ")" + (language != null ? " [" + language + "]" : ""));
        lines.add("");
        for (Store.Segment segment : episode.segments) {
            for (String text : new String[]{segment.title, segment.story, segment.transcript}) {
                if (text == null) continue;
                Matcher t = TOOLTIP.matcher(text);
                while (t.find()) lines.add(t.group(1) + " - " + t.group(2));
                if (language != null) {
                    // A glossary word is listed when it has a translation for the language and
                    // occurs as a whole word in the text with its tooltips flattened; the same
                    // line is added once.
                    for (Map.Entry<String, Map<String, String>> word : store.glossary.words.entrySet()) {
                        String translation = word.getValue().get(language);
                        String line = word.getKey() + " - [" + language + "] " + translation;
                        if (translation != null && containsWord(text, word.getKey()) && !lines.contains(line)) {
                            lines.add(line);
                        }
                    }
                }
            }
        }
        call.send(200, "application/pdf", Media.pdf(lines));
    }

    /** The studio script of an episode segment, with the cutoff line (the app's Script.cutoff removes the rest). */
    JsonObject script(boolean advanced, int number, String section) {
        Store.Episode episode = store.catalog(advanced).find(number);
        // Accepts the tagged form that episode() sends: "de#intro" becomes "intro", while "intro"
        // is used as it is.
        String id = section.length() > 2 && section.charAt(2) == '#' ? section.substring(3) : section;
        Store.Segment segment = episode == null ? null : episode.segment(id);
        if (segment == null) throw new Call.Failure(404, "No script for " + number + "/" + section);
        JsonObject reply = new JsonObject();
        reply.addProperty("advanced", advanced);
        // Story and transcript are sent whole, cutoff line included.
        reply.addProperty("story", segment.story);
        reply.addProperty("title", segment.title);
        reply.addProperty("transcript", segment.transcript);
        return reply;
    }

    /**
     * Drops the guest count and the honoured upgrade levels so each run starts from the same
     * state.
     */
    synchronized void reset() {
        guests = 0;
        upgradeLevels.clear();
    }

    private Store.User credentials(Call call) {
        return store.authenticate(call.param("username"), call.param("password"));
    }

    private boolean upgradeCovers(String level, String section) {
        // A level must be both honoured and one of the three known names; any other name in
        // upgradeLevels still gives false.
        if (!upgradeLevels.contains(level)) return false;
        switch (level) {
            case "gold":
            case "silver":
                return true;
            case "bronze":
                return !Store.isGrammar(section);
            default:
                return false;
        }
    }

    static boolean hasCutoff(String text) {
        return text != null && text.contains(CUTOFF);
    }

    /** The whole text without the cutoff line, or only the part before it. */
    static String cut(String text, boolean full) {
        if (text == null) return null;
        // Only the first marker counts. For "A\n" + CUTOFF + "\nB", a cut gives "A" with trailing
        // whitespace dropped, and the whole text gives "A\nB".
        int at = text.indexOf(CUTOFF);
        if (at < 0) return text;
        String before = text.substring(0, at);
        if (!full) return before.replaceAll("\\s+$", "");
        String after = text.substring(at + CUTOFF.length());
        // One line break after the marker is removed with it, so the whole text has no blank line
        // where the marker stood.
        if (after.startsWith("\r\n")) after = after.substring(2);
        else if (after.startsWith("\n")) after = after.substring(1);
        return before + after;
    }

    /**
     * For a tooltip language: English tooltips become plain words, then the first whole-word match of
     * each glossary word (outside tooltips and HTML tags) becomes {word=translation}.
     */
    private String localise(String text, String language) {
        if (text == null || language == null) return text;
        // Existing English tooltips are flattened to their word first, so each word can take a
        // tooltip in the chosen language instead.
        String result = TOOLTIP.matcher(text).replaceAll("$1");
        List<String> words = new ArrayList<>(store.glossary.words.keySet());
        // Longest words first, so a phrase is tagged before a shorter word inside it; that shorter
        // match then falls inside braces and is skipped.
        words.sort((a, b) -> b.length() - a.length());
        for (String word : words) {
            String translation = store.glossary.words.get(word).get(language);
            if (translation == null) continue;
            Matcher m = wordPattern(word).matcher(result);
            // Matches inside a tooltip or an HTML tag are passed over; the first one outside both
            // is wrapped, keeping the text's own casing, and the loop stops, so each word is
            // tagged at most once.
            while (m.find()) {
                if (inside(result, m.start(), '{', '}') || inside(result, m.start(), '<', '>')) continue;
                result = result.substring(0, m.start()) + "{" + m.group() + "=" + translation + "}" + result.substring(m.end());
                break;
            }
        }
        return result;
    }

    private static boolean containsWord(String text, String word) {
        return wordPattern(word).matcher(TOOLTIP.matcher(text).replaceAll("$1")).find();
    }

    private static Pattern wordPattern(String word) {
        // The letter lookarounds make a match a whole word: "art" is not found in "party", but is
        // found in "art," or "(art)". Case is ignored, Unicode included.
        return Pattern.compile("(?<![\\p{L}])" + Pattern.quote(word) + "(?![\\p{L}])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static boolean inside(String text, int index, char open, char close) {
        // Both searches include index itself. In "{a=b} c", at the c the last '{' is at 0 and the
        // last '}' at 4, so the c is not inside.
        int lastOpen = text.lastIndexOf(open, index);
        int lastClose = text.lastIndexOf(close, index);
        return lastOpen > lastClose;
    }

    private static String folder(Store.Episode episode) {
        // Gives the year, a slash, the lowercased three-letter English month, the two-digit day
        // and the two-digit year, the shape the audio path's folder groups match; formatting in
        // UTC keeps the day the same on every host.
        SimpleDateFormat format = new SimpleDateFormat("y/MMMddyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(episode.dateSeconds() * 1000)).toLowerCase(Locale.US);
    }

    private static int words(String text) {
        if (text == null) return 0;
        // The marker and the tooltip translations are dropped first, so neither adds to the word
        // count.
        String plain = TOOLTIP.matcher(text.replace(CUTOFF, "")).replaceAll("$1").trim();
        return plain.isEmpty() ? 0 : plain.split("\\s+").length;
    }

    static int number(String text) {
        try {
            // Surrounding whitespace is allowed; any other non-integer text becomes a 400 failure.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
    }

    static boolean blank(String s) {
        // Null, empty and whitespace-only all count as blank.
        return s == null || s.trim().isEmpty();
    }
}
