/*
 * Plays the jackpot rooms through the app's lobby and room screens as two accounts, checking what
 * each screen shows against the rooms' records in the database. A room's data is spread over nodes
 * under jackpot: rooms holds its settings and state, room-weapons the bets, room-users the
 * members, user-rooms each player's rooms and room-roll the draw. Helpers chain a whole game:
 * signInWithItem gives a player one item, createRoom bets it into a new room, joinAndBet has a
 * second player bet into the open room, and collect lets the roll end and closes the screen.
 */
package com.evraro.caseopener3;

import static com.evraro.caseopener3.UserData.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evraro.caseopener3.activity.ChoiceInventoryActivity;
import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.activity.jackpot.RoomActivity;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.jackpot.JInventory;
import com.evraro.caseopener3.model.jackpot.Room;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The online jackpot rooms (jobs 21 to 25), played by two accounts against the rooms' server. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private final AppHost host = new AppHost();
    private final UserData data = new UserData(host);

    @Test
    public void lobbyListsTheOpenRoomsAndMyStartedGames() {
        MainActivity main = signInWithItem("Alice", "alice@example.com", 2f);
        DatabaseReference jackpot = FirebaseDatabase.getInstance().getReference("jackpot");
        // r1 is open and holds one bet from bob. r3 is finished and listed in this player's
        // user-rooms, so it should show only among started games.
        jackpot.child("rooms/r1").setValue(room("Bob's room", false));
        jackpot.child("room-weapons/r1/w1").setValue(new JInventory("bob", "Bob",
                new Inventory(6, 1, 5, 1, 0, 4.5f, false, true)).toMap());
        jackpot.child("rooms/r3").setValue(room("Drawn room", true));
        jackpot.child("user-rooms/" + uid() + "/r3").setValue("Drawn room");
        host.settle();
        RecyclerView open = main.findViewById(R.id.open_room_list);
        // r3 is finished, so only r1 counts as open.
        assertEquals(1, open.getAdapter().getItemCount());
        // The server counts Bob's bet.
        View bobs = row(main, R.id.open_room_list, 0);
        assertEquals("Bob's room", text(bobs, R.id.text_room_number));
        assertEquals("1/3", text(bobs, R.id.text_users));
        // The bank is the single bet's 4.5 price, shown with two decimals.
        assertEquals("4.50$", text(bobs, R.id.text_bank));
        assertEquals(View.VISIBLE, main.findViewById(R.id.started_games_view).getVisibility());
        assertEquals("Drawn room", text(row(main, R.id.started_room_list, 0), R.id.text_room_number));
        tap(bobs);
        assertEquals("Join", text(host.next(RoomActivity.class), R.id.button_join_chance));
    }

    @Test
    public void createdRoomHoldsTheCreatorsBet() {
        MainActivity main = signInWithItem("Alice", "alice@example.com", 2f);
        String alice = uid();
        // One member on top of two gives a room of 3, checked below as maxUserCount.
        RoomActivity room = createRoom(main, "High stakes", 1);
        String key = roomKey(alice);
        DataSnapshot server = data.read("jackpot/rooms/" + key);
        assertEquals("High stakes", server.child("name").getValue(String.class));
        assertEquals(3L, (long) server.child("maxUserCount").getValue(Long.class));
        assertEquals(30L, (long) server.child("maxWeaponCount").getValue(Long.class));
        // createTime must be a current timestamp, within a minute of the clock.
        assertTrue(Math.abs(System.currentTimeMillis() - server.child("createTime").getValue(Long.class)) < 60_000);
        assertEquals("High stakes", data.read("jackpot/user-rooms/" + alice + "/" + key).getValue(String.class));
        assertEquals(alice, only(data.read("jackpot/room-weapons/" + key)).child("ownerKey").getValue(String.class));
        assertTrue(data.read("jackpot/room-users/" + key + "/" + alice).exists());
        // The bet was the creator's only item, so the inventory node is gone.
        assertFalse(data.read("user-inventories/" + alice).exists());
        assertEquals("1/3", text(room, R.id.user_progress_text));
        assertEquals("Bank: 2.00$", text(room, R.id.bank_text));
        // Alone in the room, the creator holds all of a 2.00 bank: 100%.
        assertEquals("Chance, %: 100.00", text(room, R.id.button_join_chance));
    }

    @Test
    public void secondPlayerJoinsAndBets() {
        createRoom(signInWithItem("Alice", "alice@example.com", 2f), "High stakes", 1);
        String key = roomKey(uid());
        RoomActivity room = joinAndBet("Bob", "bob@example.com", 6f);
        String bob = uid();
        // Children come in key order, so the newest push key, and with it the latest bet, is
        // Bob's.
        assertEquals(bob, last(data.read("jackpot/room-weapons/" + key)).child("ownerKey").getValue(String.class));
        assertFalse(data.read("user-inventories/" + bob).exists());
        assertEquals("2/3", text(room, R.id.user_progress_text));
        assertEquals("Bank: 8.00$", text(room, R.id.bank_text));
        // Bob's 6 of an 8 bank (2 + 6) gives 75.00.
        assertEquals("Chance, %: 75.00", text(room, R.id.button_join_chance));
        tap(room.findViewById(R.id.user_progress));
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // The members dialog lists both players.
        assertEquals(2, users.getAdapter().getCount());
    }

    @Test
    public void fullRoomIsDrawnAndTheWinnerCollectsThePot() {
        // No extra members gives a room of 2, so Bob's join fills it and the room is drawn.
        createRoom(signInWithItem("Alice", "alice@example.com", 2f), "Duel", 0);
        String alice = uid();
        String key = roomKey(alice);
        RoomActivity room = joinAndBet("Bob", "bob@example.com", 6f);
        String bob = uid();
        DataSnapshot server = data.read("jackpot/rooms/" + key);
        assertTrue(server.child("isFinished").getValue(Boolean.class));
        List<DataSnapshot> roll = new ArrayList<>();
        for (DataSnapshot user : data.read("jackpot/room-roll/" + key).getChildren()) {
            roll.add(user);
        }
        // The winner is read from the fifth entry from the end of room-roll, so the roll must hold
        // at least five entries.
        String winner = roll.get(roll.size() - 5).child("key").getValue(String.class);
        // Bob is still on the room screen and should see a win only if his uid is the winner's.
        collect(room, bob.equals(winner));

        MainActivity main = signIn("Alice", "alice@example.com");
        // The finished room no longer counts as open, but it stays among Alice's started games
        // until she collects.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.open_room_list)).getAdapter().getItemCount());
        tap(row(main, R.id.started_room_list, 0));
        collect(host.next(RoomActivity.class), alice.equals(winner));

        // The winner holds both bets, 2 items, and the loser has none; once both have collected,
        // user-rooms is empty.
        assertEquals(2, data.read("user-inventories/" + winner).getChildrenCount());
        assertFalse(data.read("user-inventories/" + (alice.equals(winner) ? bob : alice)).exists());
        assertFalse(data.read("jackpot/user-rooms").exists());
    }

    @Test
    public void betComesBackWhenLeavingARoomADayOld() {
        MainActivity main = signInWithItem("Alice", "alice@example.com", 2f);
        String alice = uid();
        RoomActivity room = createRoom(main, "Slow room", 1);
        // The leave button stays hidden while the room is new.
        assertEquals(View.GONE, room.findViewById(R.id.button_leave).getVisibility());
        String key = roomKey(alice);
        String createTime = "jackpot/rooms/" + key + "/createTime";
        // createTime is moved back 25 hours, past a full day, and the test expects that to enable
        // leaving.
        FirebaseDatabase.getInstance().getReference(createTime).setValue(data.read(createTime).getValue(Long.class) - 25 * 3_600_000L);
        host.back();
        tap(row(main, R.id.started_room_list, 0));
        room = host.next(RoomActivity.class);
        tap(room.findViewById(R.id.button_leave));
        assertTrue(room.isDestroyed());
        // The bet comes back with its 2.00 price, the room's bets and members are cleared, and
        // userCount drops to 0.
        assertEquals(2f, only(data.read("user-inventories/" + alice)).getValue(Inventory.class).price, 0);
        assertFalse(data.read("jackpot/room-weapons/" + key).exists());
        assertFalse(data.read("jackpot/room-users/" + key).exists());
        assertFalse(data.read("jackpot/user-rooms").exists());
        assertEquals(0L, (long) data.read("jackpot/rooms/" + key + "/userCount").getValue(Long.class));
    }

    private MainActivity signIn(String name, String email) {
        FirebaseAuth.getInstance().signOut();
        // Each sign-in opens the jackpot lobby, where every flow starts.
        MainActivity main = host.signIn(name, email);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_jackpot, 0);
        host.settle();
        return main;
    }

    private MainActivity signInWithItem(String name, String email, float price) {
        MainActivity main = signIn(name, email);
        // The item type is the same for every player; only the price differs per player, so 2
        // against 6 gives the 25/75 split.
        data.give(6, 1, 5, 1, price);
        return main;
    }

    /** The room's creator leaves its screen; another player signs in, opens it from the lobby and bets. */
    private RoomActivity joinAndBet(String name, String email, float price) {
        host.back();
        MainActivity main = signInWithItem(name, email, price);
        // The creator's room is the only open one, so it sits at row 0.
        tap(row(main, R.id.open_room_list, 0));
        RoomActivity room = host.next(RoomActivity.class);
        tap(room.findViewById(R.id.button_join_chance));
        // Time passes so the inventory grid is shown, since tap requires a visible view.
        host.advance(600);
        // Picks the player's single item; continue then places the bet.
        tap(((RecyclerView) room.findViewById(R.id.inventory_grid)).getChildAt(0));
        tap(room.findViewById(R.id.button_continue));
        host.advance(600);
        return room;
    }

    /** Lets the roll run, checks what it shows this player and collects the result. */
    private void collect(RoomActivity room, boolean won) {
        // 8000 lets the roll finish before the result text is read.
        host.advance(8000);
        assertEquals(won ? "You won!" : "Wasted", text(room, R.id.button_join_chance));
        tap(room.findViewById(R.id.button_join_chance));
        // Tapping the result closes the room screen.
        assertTrue(room.isDestroyed());
    }

    /** A tap on a view the player sees. */
    private void tap(View view) {
        // Fails on a hidden view, so a test presses only what a player could.
        assertTrue(view.isShown());
        view.performClick();
        host.settle();
    }

    private static View row(Activity activity, int list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not bound, so the list
        // must be laid out first.
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Room room(String name, boolean finished) {
        Room room = new Room();
        room.name = name;
        room.maxUserCount = 3;
        room.maxWeaponCount = 30;
        // A current createTime keeps the room younger than a day.
        room.createTime = System.currentTimeMillis();
        room.isFinished = finished;
        return room;
    }

    private String roomKey(String uid) {
        // Requires the player to be in exactly one room.
        return only(data.read("jackpot/user-rooms/" + uid)).getKey();
    }

    private static DataSnapshot only(DataSnapshot parent) {
        assertEquals(1, parent.getChildrenCount());
        return parent.getChildren().iterator().next();
    }

    private static DataSnapshot last(DataSnapshot parent) {
        // Stays null for a node with no children.
        DataSnapshot last = null;
        for (DataSnapshot child : parent.getChildren()) {
            last = child;
        }
        return last;
    }

    /** From the lobby: picks the player's item, names the room, sets 2 + extra members, opens it. */
    private RoomActivity createRoom(MainActivity main, String name, int extra) {
        tap(main.findViewById(R.id.button_create_room));
        ChoiceInventoryActivity choice = host.next(ChoiceInventoryActivity.class);
        // The first inventory item is the one the player was given.
        tap(((RecyclerView) choice.findViewById(R.id.inventory_grid)).getChildAt(0));
        tap(choice.findViewById(R.id.button_continue));
        // The dialog takes the room's name and, on the seek bar, the number of members beyond two.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name_view)).setText(name);
        ((SeekBar) dialog.findViewById(R.id.member_count_seek_bar)).setProgress(extra);
        tap(dialog.findViewById(R.id.button_ok));
        return host.next(RoomActivity.class);
    }

    private static String text(Activity activity, int id) {
        // Looks the view up from the window's decor view, so any view of the activity is found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
