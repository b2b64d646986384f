package stub.server;

import java.util.ArrayList;
import java.util.Arrays;

/** Test code only: the shipped stub answers unpaid, and a test makes a user paid here. */
public final class Paid {
    private Paid() {
    }

    /** Adds a subscription of the level (main, ge, audio, silver, advanced, advanced+) in epoch seconds. */
    public static void grantLevel(String username, String level, long beginSec, long endSec) {
        StubServer server = StubServer.start();
        synchronized (server.store) {
            Store.User user = server.store.user(username);
            if (user == null) throw new IllegalArgumentException("No stub user " + username);
            user.subscriptions.computeIfAbsent(level, l -> new ArrayList<>()).add(new Store.Subscription(beginSec, endSec));
        }
    }

    /** An old-cache upgrade request (upgrade_level) of these levels gets the text they had, until the next reset. */
    public static void honourUpgrade(String... levels) {
        StubServer server = StubServer.start();
        synchronized (server.store) {
            server.app.upgradeLevels.addAll(Arrays.asList(levels));
        }
    }
}
