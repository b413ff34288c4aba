// Stand-in for Play Games' achievements and leaderboards screens: lists what Games keeps for the run.
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GamesScreenActivity extends Activity {
    public static final String EXTRA_SCREEN = "screen";
    public static final String SCREEN_ACHIEVEMENTS = "achievements";
    public static final String SCREEN_LEADERBOARDS = "leaderboards";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only ids recorded in this run are listed, by raw id, whereas the real screens show every
        // achievement and leaderboard defined for the game, with their titles.
        List<String> lines = new ArrayList<>();
        if (SCREEN_LEADERBOARDS.equals(getIntent().getStringExtra(EXTRA_SCREEN))) {
            setTitle("Leaderboards");
            for (Map.Entry<String, Long> score : Games.SCORES.entrySet()) {
                lines.add(score.getKey() + ": " + score.getValue());
            }
        } else {
            setTitle("Achievements");
            for (String id : Games.UNLOCKED) {
                lines.add(id + ": unlocked");
            }
            for (Map.Entry<String, Integer> steps : Games.STEPS.entrySet()) {
                lines.add(steps.getKey() + ": " + steps.getValue() + " steps");
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        setContentView(list);
    }
}
