// Stand-in for the app's backend, written for local runs and tests: a small working replacement
// for the app's server (HTTP on 127.0.0.1:8099) and its Pusher realtime service (WebSocket on
// 127.0.0.1:8098), serving the data in stubs/data and keeping its state in memory. It answers
// unpaid: no user holds a subscription and upgrade_level unlocks nothing, unless test code sets them.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Endpoints (all computed from stubs/data and the request):
 * <ul>
 * <li>/app/login, /app/language, /app/v2/list, /app/v2/episode, /app/adv/list, /app/adv/episode,
 * /app/token/main, /app/token/advanced</li>
 * <li>/audio/yyyy/MMMddyy/&lt;prefix&gt;&lt;number&gt;-&lt;name&gt;.mp3, /download/&lt;n&gt;/free-flashcards/[?switch_lang=i]</li>
 * <li>/cm/... (studio API, query parameter token), /int|adv/cm/api/&lt;number&gt;/&lt;section&gt;,
 * /int|adv/avatar/**</li>
 * <li>ws://127.0.0.1:8098/app/&lt;pusherKey&gt; (Pusher protocol)</li>
 * </ul>
 */
public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8099;
    public static final int WS_PORT = 8098;

    private static StubServer running;

    final Store store;
    final AppApi app;
    private final Studio studio;
    private final Realtime realtime;
    private final HttpServer http;
    private final ExecutorService workers;
    private final ScheduledExecutorService timer;

    private StubServer() throws IOException {
        store = new Store();
        app = new AppApi(store);
        realtime = new Realtime(new InetSocketAddress(HOST, WS_PORT), store.studio.pusherKey, store.studio.pusherSecret);
        studio = new Studio(store, app, realtime);
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/", this::dispatch);
        workers = Executors.newCachedThreadPool(daemon("stub-http"));
        http.setExecutor(workers);
        timer = Executors.newSingleThreadScheduledExecutor(daemon("stub-timer"));
    }

    /** Starts both servers once; later calls return the running instance. */
    public static synchronized StubServer start() {
        if (running != null) return running;
        StubServer server;
        try {
            server = new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub backend on " + HOST + ":" + HTTP_PORT, e);
        }
        server.http.start();
        server.realtime.start();
        server.timer.scheduleWithFixedDelay(server::sweep, 500, 500, TimeUnit.MILLISECONDS);
        server.awaitRealtime();
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.workers.shutdownNow();
        running.timer.shutdownNow();
        running.realtime.shutdown();
        running = null;
    }

    /** Starts the stub and blocks. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub backend: http://" + HOST + ":" + HTTP_PORT + "/  Pusher: ws://" + HOST + ":" + WS_PORT
                + "/app/" + running.store.studio.pusherKey);
        System.out.println("Users: demo/demo123, alice/alice123, bob/bob123, nina/nina123 (native speaker)");
        new CountDownLatch(1).await();
    }

    // --------------------------------------------------------------------------------------------
    // Test hooks

    /**
     * Back to the shipped data (users, episodes, schedule, p2p windows relative to now); offers and
     * all studio state cleared. Open Pusher connections stay.
     */
    public static void reset() {
        StubServer server = start();
        synchronized (server.store) {
            server.store.load();
            server.app.reset();
            server.studio.reset();
        }
    }

    /**
     * Lists a new episode (date yyyyMMdd) in the intermediate or advanced list, with a copy of the
     * newest listed episode's segments; an existing number gets the new date.
     */
    public static void addEpisode(boolean advanced, int number, String date) {
        StubServer server = start();
        synchronized (server.store) {
            Store.Catalog catalog = server.store.catalog(advanced);
            Store.Episode episode = catalog.byNumber.get(number);
            if (episode == null) {
                Store.Episode newest = catalog.byNumber.lastEntry().getValue();
                episode = new Store.Episode();
                episode.number = number;
                episode.flashcard = newest.flashcard;
                for (Store.Segment s : newest.segments) {
                    Store.Segment copy = new Store.Segment();
                    copy.segment = s.segment;
                    copy.ft = s.ft;
                    copy.title = s.title;
                    copy.story = s.story;
                    copy.transcript = s.transcript;
                    episode.segments.add(copy);
                }
                catalog.episodes.add(episode);
            }
            episode.date = date;
            episode.dateSeconds();
            catalog.byNumber.put(number, episode);
        }
    }

    /**
     * Replaces the weekly schedule: each row {dayOfWeek (0 = Sunday), hourOfDayUTC, minuteOfHour,
     * durationMinutes}.
     */
    public static void setSchedule(int[][] sessions) {
        StubServer server = start();
        List<Store.Session> list = new ArrayList<>();
        for (int[] row : sessions) {
            Store.Session session = new Store.Session();
            session.dayOfWeek = row[0];
            session.hourOfDayUTC = row[1];
            session.minuteOfHour = row[2];
            session.durationMinutes = row[3];
            list.add(session);
        }
        synchronized (server.store) {
            server.studio.setSchedule(list);
        }
    }

    // --------------------------------------------------------------------------------------------

    private void dispatch(HttpExchange exchange) {
        Call call = null;
        try {
            call = new Call(exchange);
            synchronized (store) {
                route(call);
            }
        } catch (Call.Failure failure) {
            reply(call, exchange, failure);
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            // a JSON value of the wrong kind in the request
            reply(call, exchange, new Call.Failure(400, "Malformed request: " + e.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply(call, exchange, new Call.Failure(500, "Stub error: " + e));
        }
    }

    private void route(Call call) throws IOException {
        String path = call.path;
        if (path.startsWith("/app/")) {
            app.handle(call, path.substring("/app/".length()));
        } else if (path.startsWith("/cm/")) {
            studio.handle(call, path.substring("/cm/".length()));
        } else if (path.startsWith("/audio/")) {
            app.audio(call);
        } else if (path.startsWith("/download/")) {
            app.pdf(call);
        } else if (path.startsWith("/int/cm/api/") || path.startsWith("/adv/cm/api/")) {
            studio.script(call);
        } else if (path.startsWith("/int/avatar/") || path.startsWith("/adv/avatar/")) {
            studio.avatar(call);
        } else {
            throw new Call.Failure(404, "No such endpoint " + path);
        }
    }

    private static void reply(Call call, HttpExchange exchange, Call.Failure failure) {
        try {
            if (call != null) {
                call.fail(failure);
            } else {
                exchange.sendResponseHeaders(failure.status, -1);
                exchange.close();
            }
        } catch (IOException | RuntimeException ignored) {
            exchange.close();
        }
    }

    private void sweep() {
        try {
            synchronized (store) {
                studio.sweep();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The WebSocket server binds on its own thread; wait until it accepts connections. */
    private void awaitRealtime() {
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(HOST, WS_PORT)) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        throw new IllegalStateException("The stub's WebSocket server did not start on " + HOST + ":" + WS_PORT);
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
