// Stand-in for Play Games (play-services-games): achievements, steps and leaderboard scores are
// kept in memory for the run; the achievements and leaderboards screens are GamesScreenActivity.
// As with the real API, each call needs a connected client (getPlayer() throws IllegalStateException).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final String API = "Games.API";
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /** Unlocked achievement ids. */
    public static final Set<String> UNLOCKED = new LinkedHashSet<>();
    /** Steps added per incremental achievement id. */
    public static final Map<String, Integer> STEPS = new LinkedHashMap<>();
    /** Best submitted score per leaderboard id. */
    public static final Map<String, Long> SCORES = new LinkedHashMap<>();

    private Games() {
    }

    /** Forgets everything recorded (for tests). */
    public static void reset() {
        UNLOCKED.clear();
        STEPS.clear();
        SCORES.clear();
    }

    private static Intent screen(GoogleApiClient client, String screen) {
        client.getPlayer();
        return new Intent(client.getContext(), GamesScreenActivity.class)
                .putExtra(GamesScreenActivity.EXTRA_SCREEN, screen);
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            client.getPlayer();
            UNLOCKED.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int steps) {
            client.getPlayer();
            Integer old = STEPS.get(id);
            STEPS.put(id, (old == null ? 0 : old) + steps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return screen(client, GamesScreenActivity.SCREEN_ACHIEVEMENTS);
        }
    }

    public static final class Leaderboards {
        public static void submitScore(GoogleApiClient client, String id, long score) {
            client.getPlayer();
            Long old = SCORES.get(id);
            if (old == null || score > old) {
                SCORES.put(id, score);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return screen(client, GamesScreenActivity.SCREEN_LEADERBOARDS);
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.getPlayer();
        }
    }
}
