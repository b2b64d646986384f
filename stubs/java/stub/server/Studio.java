// Stand-in for the app's backend, written for local runs and tests: the Speaking Studio API under
// /cm/ (token required), its scripts and avatars under /int/ and /adv/, and the studio state kept in
// memory (offers, agreements, profiles, conversations, blacklists, p2p sessions). Offer changes are
// sent as Pusher events through Realtime.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every /cm/ request first resolves the token into a caller (failing with 401 before anything else
 * runs), then sweeps expired offers, then dispatches on the path. An offer moves from available to
 * handshake to performing; acceptHandshake sets its performing deadline, and finish moves it into
 * the finished map, where rate looks it up to record a rated conversation that later feeds history
 * and the per-viewer conversation counts in offerJson. Broadcasts build a payload per viewer, so
 * blocked users get null instead of the offer, except on remove-user. reset, run by the
 * constructor, reloads the schedule and builds p2p windows as minute offsets from store.loadedAt.
 */
final class Studio {
    /** The app's Agreement.AGE_RESTRICTION: twelve 365.2425-day years. */
    private static final long AGE_RESTRICTION = 378683424000L;
    private static final Pattern SCRIPT = Pattern.compile("^/(int|adv)/cm/api/(\\d+)/([^/]+)$");
    private static final Pattern SPEAKER = Pattern.compile("^(.+?):", Pattern.MULTILINE);
    private static final int[] AGREEMENT_TYPES = {10, 20, 30, 40};
    private static final int[] AVATAR_COLOURS = {0xC3272F, 0x2F6FC3, 0x3FA34D, 0xE3A21A, 0x7B4FB5, 0x1A9E9E, 0xD9603B, 0x5C6B7A};

    /** The caller a studio token names. user is null for guests. */
    private static final class Caller {
        String username;
        String source;
        Store.User user;

        boolean advanced() {
            return "adv".equals(source);
        }
    }

    private static final class Offer {
        String id;
        String user;
        String source;
        JsonObject dialog;
        final List<String> participants = new ArrayList<>();
        String state = "available";
        long offerTimeout;
        long handshakeStart;
        long performingStart;
        long performingTimeout;
        long endedAt;

        boolean owner(String name) {
            return user.equalsIgnoreCase(name);
        }

        boolean participant(String name) {
            for (String p : participants) if (p.equalsIgnoreCase(name)) return true;
            return false;
        }

        boolean conversation() {
            return "1".equals(dialog.get("role").getAsString());
        }
    }

    private static final class Conversation {
        String rater;
        String partner;
        String offerId;
        long createdAt;
        int durationSeconds;
        int rating;
        String comment;
    }

    private static final class Block {
        String blocker;
        String blocked;
        long until;
        String reason;
        String report;
    }

    private static final class P2p {
        String token;
        String target;
        String source;
        Integer number;
        String section;
        long start;
        long end;
        final List<String> joined = new ArrayList<>();
    }

    private final Store store;
    private final AppApi app;
    private final Realtime realtime;
    private final Map<String, Offer> offers = new LinkedHashMap<>();
    private final Map<String, Offer> finished = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> agreements = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, Integer> historyCursor = new HashMap<>();
    private final List<Block> blocks = new ArrayList<>();
    private final Map<String, P2p> sessions = new LinkedHashMap<>();
    private List<Store.Session> schedule;
    private int nextOffer;

    Studio(Store store, AppApi app, Realtime realtime) {
        this.store = store;
        this.app = app;
        this.realtime = realtime;
        reset();
    }

    /** Clears the state and takes the schedule and p2p sessions from the (re)loaded data. */
    void reset() {
        offers.clear();
        finished.clear();
        agreements.clear();
        profiles.clear();
        conversations.clear();
        historyCursor.clear();
        blocks.clear();
        sessions.clear();
        nextOffer = 1;
        schedule = new ArrayList<>(store.studio.schedule);
        for (Store.P2pData data : store.studio.p2p) {
            P2p p2p = new P2p();
            p2p.token = data.token;
            p2p.target = data.target;
            p2p.source = data.source == null ? "int" : data.source;
            p2p.number = data.number;
            p2p.section = data.section;
            p2p.start = store.loadedAt + data.startMinutes * 60000L;
            p2p.end = store.loadedAt + data.endMinutes * 60000L;
            sessions.put(p2p.token, p2p);
        }
    }

    void setSchedule(List<Store.Session> sessions) {
        schedule = new ArrayList<>(sessions);
    }

    /** path is the part after /cm/. */
    void handle(Call call, String path) throws IOException {
        Caller caller = caller(call);
        sweep();
        switch (path) {
            case "checkAuth": {
                JsonObject reply = new JsonObject();
                reply.addProperty("pusherKey", store.studio.pusherKey);
                call.reply(reply);
                break;
            }
            case "pusher/auth":
                call.reply(pusherAuth(call, caller));
                break;
            case "pusher/occupied": {
                String channel = "private-" + caller.source + "-" + caller.username;
                JsonObject reply = new JsonObject();
                reply.addProperty("channel", channel);
                reply.addProperty("occupied", realtime.occupied(channel));
                call.reply(reply);
                break;
            }
            case "offer":
                if (call.method.equals("DELETE")) {
                    call.reply(deleteOffer(call, caller));
                } else if (call.object("props") != null) {
                    call.reply(createOffer(call, caller));
                } else {
                    call.reply(fetchOffers(caller));
                }
                break;
            case "offer/startHandshake":
                call.reply(startHandshake(call, caller));
                break;
            case "offer/acceptHandshake":
                call.reply(acceptHandshake(call, caller));
                break;
            case "offer/rejectHandshake":
                call.reply(endHandshake(call, caller, true));
                break;
            case "offer/handshake":
                if (!call.method.equals("DELETE")) throw new Call.Failure(405, "Use DELETE");
                call.reply(endHandshake(call, caller, false));
                break;
            case "offer/extendOffer":
                call.reply(extendOffer(call, caller));
                break;
            case "offer/channel":
                call.reply(channel(call, caller));
                break;
            case "offer/rate":
                call.reply(rate(call, caller));
                break;
            case "blacklist":
                call.reply(blacklist(caller, call.object("props"), Long.MAX_VALUE, true));
                break;
            case "blacklist/temporary": {
                member(caller);
                if (!caller.user.groups.contains("native-speaker")) {
                    throw new Call.Failure(403, "Only native speakers can block temporarily");
                }
                String seconds = call.param("timeoutSeconds");
                long timeout = seconds == null ? 0 : AppApi.number(seconds);
                if (timeout <= 0) throw new Call.Failure(400, "timeoutSeconds must be positive");
                call.reply(blacklist(caller, call.object("props"), now() + timeout * 1000, false));
                break;
            }
            case "agreement":
                call.reply(agreement(call, caller));
                break;
            case "profile":
                call.reply(profile(call, caller));
                break;
            case "schedule/extended":
                call.reply(schedule());
                break;
            case "conversation":
                call.reply(history(call, caller, false));
                break;
            case "conversation/more":
                call.reply(history(call, caller, true));
                break;
            case "channel/ptop":
                call.reply(ptop(call, caller));
                break;
            default:
                throw new Call.Failure(404, "No such endpoint /cm/" + path);
        }
    }

    /** GET /int|adv/cm/api/<number>/<section>: {advanced, story, title, transcript}. No token. */
    void script(Call call) throws IOException {
        Matcher m = SCRIPT.matcher(call.path);
        if (!m.matches()) throw new Call.Failure(404, "No such script");
        call.reply(app.script(m.group(1).equals("adv"), AppApi.number(m.group(2)), m.group(3)));
    }

    /** Any image under /int/avatar/ or /adv/avatar/: a solid-colour PNG whose colour follows the name. */
    void avatar(Call call) throws IOException {
        String name = call.path.substring(call.path.lastIndexOf('/') + 1).replaceAll("\\.[a-zA-Z]+$", "");
        int rgb = AVATAR_COLOURS[Math.floorMod(name.toLowerCase(Locale.US).hashCode(), AVATAR_COLOURS.length)];
        boolean small = call.path.contains("small");
        int size = small ? 48 : 128;
        call.send(200, "image/png", Media.png(size, size, rgb));
    }

    /** Expires handshakes, offers and performances whose time is up, and tells the clients. */
    void sweep() {
        long now = now();
        long handshake = store.studio.handshakeSeconds * 1000L;
        for (Offer offer : new ArrayList<>(offers.values())) {
            if (offer.state.equals("handshake") && now >= offer.handshakeStart + handshake) {
                offer.state = "available";
                offer.participants.clear();
                offer.handshakeStart = 0;
                broadcast(offer, "expire-talk-handshake");
            } else if (offer.state.equals("available") && now >= offer.offerTimeout) {
                offers.remove(offer.id);
                broadcast(offer, "remove-user");
            } else if (offer.state.equals("performing") && now >= offer.performingTimeout) {
                finish(offer);
                broadcast(offer, "remove-user");
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Authorisation

    private Caller caller(Call call) {
        JsonObject payload = Tokens.verify(store.studio.tokenSecret, call.param("token"));
        if (payload == null) throw new Call.Failure(401, "Invalid or missing token");
        Caller caller = new Caller();
        caller.username = payload.get("username").getAsString();
        caller.source = payload.get("source").getAsString();
        caller.user = store.user(caller.username);
        if (caller.user == null && !caller.username.startsWith("guest-")) {
            throw new Call.Failure(401, "Unknown user " + caller.username);
        }
        return caller;
    }

    private static void member(Caller caller) {
        if (caller.user == null) throw new Call.Failure(403, "Guests cannot use the Speaking Studio");
    }

    /**
     * private-<source>, private-<source>-<own username>, and private-<conference> of a p2p session the
     * caller has joined (channel/ptop) and that has not ended.
     */
    private JsonObject pusherAuth(Call call, Caller caller) {
        String socketId = call.require("socket_id");
        String channel = call.require("channel_name");
        boolean allowed = channel.equals("private-" + caller.source)
                || channel.equalsIgnoreCase("private-" + caller.source + "-" + caller.username);
        if (!allowed) {
            for (P2p p2p : sessions.values()) {
                if (channel.equals("private-" + conference(p2p.target)) && now() < p2p.end
                        && containsIgnoreCase(p2p.joined, caller.username)) {
                    allowed = true;
                }
            }
        }
        if (!allowed) throw new Call.Failure(403, "Channel " + channel + " is not open to " + caller.username);
        realtime.authorise(socketId, caller.username);
        JsonObject reply = new JsonObject();
        reply.addProperty("auth", realtime.auth(socketId, channel));
        return reply;
    }

    // ----------------------------------------------------------------------------------------------
    // Offers

    private JsonObject fetchOffers(Caller caller) {
        JsonArray list = new JsonArray();
        for (Offer offer : offers.values()) {
            if (offer.source.equals(caller.source) && visible(offer, caller.username)) {
                list.add(offerJson(offer, caller.username));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("offers", list);
        reply.addProperty("timeout", store.studio.handshakeSeconds * 1000);
        return reply;
    }

    /** props: an Offer with dialog {number, section, role, partnerRole}; replaces the caller's earlier offer. */
    private JsonObject createOffer(Call call, Caller caller) {
        member(caller);
        JsonObject props = call.object("props");
        JsonObject dialog = props.has("dialog") && props.get("dialog").isJsonObject() ? props.getAsJsonObject("dialog") : null;
        if (dialog == null) throw new Call.Failure(400, "props.dialog is missing");
        int number = dialog.has("number") ? dialog.get("number").getAsInt() : -1;
        String section = string(dialog, "section");
        String role = string(dialog, "role");
        String partnerRole = string(dialog, "partnerRole");
        if (section == null || role == null || partnerRole == null) {
            throw new Call.Failure(400, "dialog needs number, section, role and partnerRole");
        }
        Store.Episode episode = store.catalog(caller.advanced()).find(number);
        Store.Segment segment = episode == null ? null : episode.segment(section);
        if (segment == null) throw new Call.Failure(404, "No dialog " + number + "/" + section);
        if (!role.equals("1")) {
            List<String> speakers = new ArrayList<>();
            if (segment.transcript != null) {
                Matcher m = SPEAKER.matcher(segment.transcript);
                while (m.find()) speakers.add(m.group(1));
            }
            if (!speakers.contains(role) || !speakers.contains(partnerRole)) {
                throw new Call.Failure(400, "Roles " + role + "/" + partnerRole + " are not in this dialog");
            }
        }
        if (!Store.canPerform(caller.user, caller.advanced(), section)) {
            throw new Call.Failure(403, "Your subscription does not include this dialog");
        }
        for (Offer old : new ArrayList<>(offers.values())) {
            if (old.owner(caller.username) && old.source.equals(caller.source)) {
                remove(old);
            }
        }
        Offer offer = new Offer();
        offer.id = "offer-" + (nextOffer++);
        offer.user = caller.user.username;
        offer.source = caller.source;
        offer.dialog = new JsonObject();
        offer.dialog.addProperty("section", section);
        offer.dialog.addProperty("role", role);
        offer.dialog.addProperty("number", number);
        offer.dialog.addProperty("partnerRole", partnerRole);
        offer.offerTimeout = now() + store.studio.offerMinutes * 60000L;
        offers.put(offer.id, offer);
        broadcast(offer, "add-user");
        return wrap(offer, caller);
    }

    /** {offer: id, source}: the owner withdraws the offer, or a performer ends the performance. */
    private JsonObject deleteOffer(Call call, Caller caller) {
        Offer offer = find(call, caller);
        boolean mayDelete = offer.owner(caller.username)
                || (offer.state.equals("performing") && offer.participant(caller.username));
        if (!mayDelete) throw new Call.Failure(403, "Not your offer");
        remove(offer);
        JsonObject reply = new JsonObject();
        reply.addProperty("offer", offer.id);
        reply.addProperty("state", offer.state);
        return reply;
    }

    private JsonObject startHandshake(Call call, Caller caller) {
        member(caller);
        Offer offer = find(call, caller);
        if (offer.owner(caller.username)) throw new Call.Failure(409, "This is your own offer");
        if (!offer.state.equals("available")) throw new Call.Failure(409, "The offer is not available");
        if (blocked(offer.user, caller.username)) throw new Call.Failure(403, "You cannot talk to this user");
        if (!Store.canPerform(caller.user, caller.advanced(), offer.dialog.get("section").getAsString())) {
            throw new Call.Failure(403, "Your subscription does not include this dialog");
        }
        for (Offer other : offers.values()) {
            if (other.participant(caller.username)) throw new Call.Failure(409, "You are already talking to someone");
        }
        offer.participants.add(caller.user.username);
        offer.state = "handshake";
        offer.handshakeStart = now();
        broadcast(offer, "start-talk-handshake");
        return wrap(offer, caller);
    }

    /** The owner accepts: the performance starts and both performers' other offers and handshakes end. */
    private JsonObject acceptHandshake(Call call, Caller caller) {
        Offer offer = find(call, caller);
        if (!offer.owner(caller.username)) throw new Call.Failure(403, "Not your offer");
        if (!offer.state.equals("handshake")) throw new Call.Failure(409, "Nobody is waiting on this offer");
        offer.state = "performing";
        offer.performingStart = now();
        long minutes = offer.conversation() ? store.studio.conversationMinutes : store.studio.rolePlayMinutes;
        offer.performingTimeout = offer.performingStart + minutes * 60000L;
        String partner = offer.participants.get(0);
        for (Offer other : new ArrayList<>(offers.values())) {
            if (other == offer) continue;
            if ((other.owner(offer.user) || other.owner(partner)) && !other.state.equals("performing")) {
                remove(other);
            } else if (other.state.equals("handshake") && (other.participant(offer.user) || other.participant(partner))) {
                other.state = "available";
                other.participants.clear();
                other.handshakeStart = 0;
                broadcast(other, "clear-talk-handshake");
            }
        }
        broadcast(offer, "accept-talk-handshake");
        return wrap(offer, caller);
    }

    /** reject (owner) or cancel (DELETE offer/handshake, participant or owner): back to available. */
    private JsonObject endHandshake(Call call, Caller caller, boolean reject) {
        Offer offer = find(call, caller);
        boolean allowed = reject ? offer.owner(caller.username)
                : offer.owner(caller.username) || offer.participant(caller.username);
        if (!allowed) throw new Call.Failure(403, "Not your handshake");
        if (!offer.state.equals("handshake")) throw new Call.Failure(409, "There is no handshake on this offer");
        offer.state = "available";
        offer.participants.clear();
        offer.handshakeStart = 0;
        broadcast(offer, reject ? "reject-talk-handshake" : "clear-talk-handshake");
        return wrap(offer, caller);
    }

    private JsonObject extendOffer(Call call, Caller caller) {
        Offer offer = find(call, caller);
        if (!offer.owner(caller.username)) throw new Call.Failure(403, "Not your offer");
        if (!offer.state.equals("available")) throw new Call.Failure(409, "Only an available offer can be extended");
        offer.offerTimeout = now() + store.studio.offerMinutes * 60000L;
        broadcast(offer, "offer-update");
        return wrap(offer, caller);
    }

    /** The voice channel of a performance: both performers call into the conference named after the offer. */
    private JsonObject channel(Call call, Caller caller) {
        Offer offer = find(call, caller);
        if (!offer.owner(caller.username) && !offer.participant(caller.username)) {
            throw new Call.Failure(403, "You are not in this dialog");
        }
        if (!offer.state.equals("performing")) throw new Call.Failure(409, "The dialog has not started");
        return channelInfo(caller.username, conference(offer.id));
    }

    /** {offer: id, finished: {rating, comment}} after the performance: records the conversation. */
    private JsonObject rate(Call call, Caller caller) {
        String id = offerId(call);
        Offer offer = finished.get(id);
        if (offer == null) {
            if (offers.containsKey(id)) throw new Call.Failure(409, "The dialog has not finished");
            throw new Call.Failure(404, "No finished dialog " + id);
        }
        String partner;
        if (offer.owner(caller.username)) partner = offer.participants.get(0);
        else if (offer.participant(caller.username)) partner = offer.user;
        else throw new Call.Failure(403, "You were not in this dialog");
        JsonObject result = call.object("finished");
        int rating = result != null && result.has("rating") ? result.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) throw new Call.Failure(400, "rating must be 1 to 5");
        String comment = result.has("comment") && !result.get("comment").isJsonNull() ? result.get("comment").getAsString() : "";
        conversations.removeIf(c -> c.offerId.equals(offer.id) && c.rater.equalsIgnoreCase(caller.username));
        Conversation conversation = new Conversation();
        conversation.rater = caller.user == null ? caller.username : caller.user.username;
        conversation.partner = partner;
        conversation.offerId = offer.id;
        conversation.createdAt = offer.performingStart;
        conversation.durationSeconds = (int) ((offer.endedAt - offer.performingStart) / 1000);
        conversation.rating = rating;
        conversation.comment = comment;
        conversations.add(conversation);
        JsonObject reply = new JsonObject();
        reply.add("conversation", conversationJson(conversation));
        return reply;
    }

    /** props: {blacklistedUser[, reason, report]}: hides both users' offers from each other until `until`. */
    private JsonObject blacklist(Caller caller, JsonObject props, long until, boolean permanent) {
        member(caller);
        String name = props == null ? null : string(props, "blacklistedUser");
        Store.User target = store.user(name);
        if (target == null) throw new Call.Failure(404, "No user " + name);
        if (target == caller.user) throw new Call.Failure(400, "You cannot block yourself");
        Block block = new Block();
        block.blocker = caller.user.username;
        block.blocked = target.username;
        block.until = until;
        block.reason = permanent ? string(props, "reason") : null;
        block.report = permanent ? string(props, "report") : null;
        blocks.add(block);
        for (Offer offer : offers.values()) {
            if (offer.owner(target.username)) tell(caller.user.username, offer, "remove-user");
            if (offer.owner(caller.user.username)) tell(target.username, offer, "remove-user");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("blacklistedUser", target.username);
        reply.addProperty("until", until == Long.MAX_VALUE ? 0 : until);
        return reply;
    }

    // ----------------------------------------------------------------------------------------------
    // Setup

    /**
     * Fetch: {agreements: {"<type num>": {type, version, agree, dateValue}}}. With props (Agreement[]):
     * stores them (DOB needs a date at least 12 years ago) and replies with the whole map.
     */
    private JsonObject agreement(Call call, Caller caller) {
        member(caller);
        String key = caller.user.username.toLowerCase(Locale.US);
        Map<Integer, JsonObject> mine = agreements.get(key);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            agreements.put(key, mine);
        }
        JsonElement props = call.element("props");
        if (props != null && !props.isJsonNull()) {
            JsonArray list = props.isJsonArray() ? props.getAsJsonArray() : new JsonArray();
            if (props.isJsonObject()) list.add(props);
            List<JsonObject> accepted = new ArrayList<>();
            for (JsonElement element : list) {
                if (!element.isJsonObject()) throw new Call.Failure(400, "An agreement must be an object");
                JsonObject in = element.getAsJsonObject();
                int type = agreementType(in.get("type"));
                boolean known = false;
                for (int t : AGREEMENT_TYPES) known |= t == type;
                if (!known) throw new Call.Failure(400, "Unknown agreement type " + type);
                boolean agree = in.has("agree") && in.get("agree").getAsBoolean();
                int version = in.has("version") ? in.get("version").getAsInt() : 1;
                String dateValue = null;
                if (in.has("dateValue") && !in.get("dateValue").isJsonNull()) {
                    long time = parseJsDate(in.get("dateValue").getAsString());
                    dateValue = formatJsDate(time);
                    if (type == 10 && now() - time < AGE_RESTRICTION) {
                        throw new Call.Failure(400, "You must be at least 12 years old");
                    }
                } else if (type == 10) {
                    throw new Call.Failure(400, "The date of birth is missing");
                }
                JsonObject out = new JsonObject();
                out.addProperty("type", type);
                out.addProperty("version", version);
                out.addProperty("agree", agree);
                out.addProperty("dateValue", dateValue);
                accepted.add(out);
            }
            for (JsonObject out : accepted) mine.put(out.get("type").getAsInt(), out);
        }
        JsonObject map = new JsonObject();
        for (Map.Entry<Integer, JsonObject> entry : mine.entrySet()) map.add(String.valueOf(entry.getKey()), entry.getValue());
        JsonObject reply = new JsonObject();
        reply.add("agreements", map);
        return reply;
    }

    /** An agreement type as its number (AgreementType.Adapter) or, leniently, its constant name. */
    private static int agreementType(JsonElement type) {
        if (type == null || type.isJsonNull() || !type.isJsonPrimitive()) return -1;
        if (type.getAsJsonPrimitive().isNumber()) return type.getAsInt();
        switch (type.getAsString()) {
            case "DOB":
                return 10;
            case "LEGAL":
                return 20;
            case "RULES_ROLE_PLAY":
                return 30;
            case "RULES_CONVERSATION":
                return 40;
            default:
                return AppApi.number(type.getAsString());
        }
    }

    /** Fetch: {profile} (null before setup). With props: POST creates, PUT updates. */
    private JsonObject profile(Call call, Caller caller) {
        member(caller);
        String key = caller.user.username.toLowerCase(Locale.US);
        JsonObject props = call.object("props");
        if (props != null) {
            boolean exists = profiles.containsKey(key);
            if (call.method.equals("PUT") && !exists) throw new Call.Failure(404, "There is no profile to update");
            if (!call.method.equals("PUT") && exists) throw new Call.Failure(409, "The profile exists; update it with PUT");
            String language = string(props, "nativeLanguage");
            if (language == null) throw new Call.Failure(400, "nativeLanguage is missing");
            boolean nativeSpeaker = props.has("nativeSpeaker") && props.get("nativeSpeaker").getAsBoolean();
            JsonObject profile = new JsonObject();
            profile.addProperty("nativeSpeaker", nativeSpeaker);
            profile.addProperty("nativeLanguage", language);
            for (String score : new String[]{"listeningScore", "readingScore", "speakingScore"}) {
                Integer value = props.has(score) && !props.get(score).isJsonNull() ? props.get(score).getAsInt() : null;
                if (value != null && (value < 0 || value > 5)) throw new Call.Failure(400, score + " must be 1 to 5");
                profile.addProperty(score, nativeSpeaker || value == null || value == 0 ? null : value);
            }
            profiles.put(key, profile);
            for (Offer offer : offers.values()) {
                if (offer.owner(key) || offer.participant(key)) broadcast(offer, "offer-update");
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("profile", profiles.get(key));
        return reply;
    }

    /** {schedule: [{month (0-based), schedule: sessions}]} for this month and the next (UTC). */
    private JsonObject schedule() {
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        JsonArray months = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject month = new JsonObject();
            month.addProperty("month", (now.get(Calendar.MONTH) + i) % 12);
            month.add("schedule", Call.GSON.toJsonTree(schedule));
            months.add(month);
        }
        JsonObject reply = new JsonObject();
        reply.add("schedule", months);
        return reply;
    }

    // ----------------------------------------------------------------------------------------------
    // History and p2p

    /**
     * props: {partner}. "conversation" returns the first page of the caller's rated conversations with
     * the partner, newest first; "conversation/more" the next page.
     */
    private JsonObject history(Call call, Caller caller, boolean more) {
        member(caller);
        JsonObject props = call.object("props");
        String partner = props == null ? null : string(props, "partner");
        if (partner == null) throw new Call.Failure(400, "props.partner is missing");
        List<Conversation> list = conversationsWith(caller.username, partner);
        list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        String key = (caller.username + "|" + partner).toLowerCase(Locale.US);
        int from = more && historyCursor.containsKey(key) ? historyCursor.get(key) : 0;
        int to = Math.min(list.size(), from + store.studio.historyPageSize);
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) page.add(conversationJson(list.get(i)));
        historyCursor.put(key, to);
        JsonObject inner = new JsonObject();
        inner.addProperty("more", to < list.size());
        inner.add("conversations", page);
        JsonObject reply = new JsonObject();
        reply.add("conversations", inner);
        return reply;
    }

    /**
     * props: {token}: a p2p session. Before its window: code 1000; after it: code 1001 (HTTP 403);
     * unknown: 404. Otherwise {dialog, window: {start, end} (epoch ms), channelInfo}.
     */
    private JsonObject ptop(Call call, Caller caller) {
        member(caller);
        JsonObject props = call.object("props");
        String token = props == null ? null : string(props, "token");
        P2p p2p = token == null ? null : sessions.get(token.trim());
        if (p2p == null || !p2p.source.equals(caller.source)) throw new Call.Failure(404, "Invalid token");
        long now = now();
        if (now < p2p.start) throw new Call.Failure(403, 1000, "The session has not started");
        if (now >= p2p.end) throw new Call.Failure(403, 1001, "The session has already ended");
        if (!containsIgnoreCase(p2p.joined, caller.username)) p2p.joined.add(caller.user.username);
        String channel = conference(p2p.target);
        realtime.addConference("private-" + channel);
        JsonObject reply = new JsonObject();
        if (p2p.number != null && p2p.section != null) {
            JsonObject dialog = new JsonObject();
            dialog.addProperty("section", p2p.section);
            dialog.addProperty("role", "1");
            dialog.addProperty("number", p2p.number);
            dialog.addProperty("partnerRole", "2");
            reply.add("dialog", dialog);
        } else {
            reply.add("dialog", null);
        }
        JsonObject window = new JsonObject();
        window.addProperty("start", p2p.start);
        window.addProperty("end", p2p.end);
        reply.add("window", window);
        reply.add("channelInfo", channelInfo(caller.username, channel));
        return reply;
    }

    // ----------------------------------------------------------------------------------------------
    // Helpers

    private JsonObject channelInfo(String username, String conference) {
        JsonObject info = new JsonObject();
        info.addProperty("token", Tokens.issue(store.studio.tokenSecret, username, "voice:" + conference));
        info.addProperty("target", conference);
        info.addProperty("initiateCall", true);
        info.addProperty("direct", false);
        return info;
    }

    /** The offer named by the body's "offer" (an id or an Offer object) in the caller's source. */
    private Offer find(Call call, Caller caller) {
        String id = offerId(call);
        Offer offer = offers.get(id);
        if (offer == null || !offer.source.equals(caller.source)) {
            throw new Call.Failure(404, "The offer is no longer available");
        }
        return offer;
    }

    private static String offerId(Call call) {
        JsonElement element = call.element("offer");
        String id = null;
        if (element != null && element.isJsonPrimitive()) id = element.getAsString();
        else if (element != null && element.isJsonObject()) id = string(element.getAsJsonObject(), "id");
        if (id == null) id = call.param("offer");
        if (id == null) throw new Call.Failure(400, "The offer is missing");
        return id;
    }

    private void remove(Offer offer) {
        if (offer.state.equals("performing")) finish(offer);
        else offers.remove(offer.id);
        broadcast(offer, "remove-user");
    }

    private void finish(Offer offer) {
        offers.remove(offer.id);
        offer.endedAt = Math.min(now(), offer.performingTimeout);
        finished.put(offer.id, offer);
    }

    private JsonObject wrap(Offer offer, Caller caller) {
        JsonObject reply = new JsonObject();
        reply.add("offer", offerJson(offer, caller.username));
        return reply;
    }

    /** Sends {message: Offer} on private-<source> to everyone who may see the offer. */
    private void broadcast(Offer offer, String event) {
        boolean removal = event.equals("remove-user");
        realtime.publish("private-" + offer.source, event,
                viewer -> removal || visible(offer, viewer) ? message(offerJson(offer, viewer)) : null);
    }

    /** Sends {message: Offer} on one user's personal channel. */
    private void tell(String username, Offer offer, String event) {
        realtime.publish("private-" + offer.source + "-" + username, event, viewer -> message(offerJson(offer, viewer)));
    }

    private static JsonObject message(JsonObject offer) {
        JsonObject data = new JsonObject();
        data.add("message", offer);
        return data;
    }

    private boolean visible(Offer offer, String viewer) {
        if (viewer == null || offer.owner(viewer) || offer.participant(viewer)) return true;
        return !blocked(offer.user, viewer);
    }

    private boolean blocked(String a, String b) {
        long now = now();
        for (Block block : blocks) {
            if (block.until <= now) continue;
            if ((block.blocker.equalsIgnoreCase(a) && block.blocked.equalsIgnoreCase(b))
                    || (block.blocker.equalsIgnoreCase(b) && block.blocked.equalsIgnoreCase(a))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offer JSON as the app's Offer reads it; conversations counts the viewer's rated conversations
     * with the viewer's partner on this offer.
     */
    private JsonObject offerJson(Offer offer, String viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("user", offer.user);
        json.addProperty("id", offer.id);
        json.add("dialog", offer.dialog.deepCopy());
        JsonArray participants = new JsonArray();
        for (String p : offer.participants) participants.add(p);
        json.add("participants", participants);
        json.addProperty("state", offer.state);
        json.addProperty("source", offer.source);
        json.add("profile", profiles.get(offer.user.toLowerCase(Locale.US)));
        json.add("participantProfile", offer.participants.isEmpty() ? null
                : profiles.get(offer.participants.get(0).toLowerCase(Locale.US)));
        String partner = null;
        if (viewer != null) {
            partner = offer.owner(viewer) ? (offer.participants.isEmpty() ? null : offer.participants.get(0)) : offer.user;
        }
        json.addProperty("conversations", partner == null ? 0 : conversationsWith(viewer, partner).size());
        json.addProperty("handshakeStart", offer.handshakeStart);
        json.addProperty("performingTimeout", offer.performingTimeout);
        json.addProperty("offerTimeout", offer.offerTimeout);
        return json;
    }

    private List<Conversation> conversationsWith(String rater, String partner) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.rater.equalsIgnoreCase(rater) && c.partner.equalsIgnoreCase(partner)) list.add(c);
        }
        return list;
    }

    private static JsonObject conversationJson(Conversation c) {
        JsonObject json = new JsonObject();
        json.addProperty("createdAt", formatJsDate(c.createdAt));
        json.addProperty("durationSeconds", c.durationSeconds);
        json.addProperty("rating", c.rating);
        json.addProperty("comment", c.comment);
        return json;
    }

    /** The app's Channel.getConferenceName: keeps \w, '=' to '@', ',', '.', ';'; the rest becomes '_'. */
    private static String conference(String target) {
        return target.replaceAll("[^\\w=-@,.;]", "_");
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) return null;
        String s = value.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) if (s.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** JsDateZ: ISO-8601 UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (milliseconds optional on input). */
    static String formatJsDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static long parseJsDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text.trim()).getTime();
            } catch (ParseException ignored) {
            }
        }
        throw new Call.Failure(400, "Not a date: " + text);
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
