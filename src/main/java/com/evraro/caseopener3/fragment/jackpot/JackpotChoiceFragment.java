/*
 * Shows the jackpot lobby with buttons for offline play and for creating a room, plus two live
 * lists read from the Realtime Database. The first list holds rooms under /jackpot/rooms whose
 * isFinished is false, and the second holds room names stored under the signed-in user's
 * /jackpot/user-rooms node. Creating a room runs in steps: the inventory picker returns the chosen
 * keys, the user's username is read once, a CreateRoomDialog builds the Room, and RoomActivity is
 * started with the model and keys. Tapping a listed room opens RoomActivity by its database key. A
 * win result from a room screen leads to a rate-us dialog or an interstitial.
 */
package com.evraro.caseopener3.fragment.jackpot;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.activity.ChoiceInventoryActivity;
import com.evraro.caseopener3.activity.jackpot.OfflineJackpotActivity;
import com.evraro.caseopener3.activity.jackpot.RoomActivity;
import com.evraro.caseopener3.adapter.viewholders.RoomViewHolder;
import com.evraro.caseopener3.dialog.CreateRoomDialog;
import com.evraro.caseopener3.fragment.BaseFragment;
import com.evraro.caseopener3.model.jackpot.Room;

import java.util.ArrayList;

public class JackpotChoiceFragment extends BaseFragment {
    /**
     * Request codes let onActivityResult tell which screen returned; openRoom and createRoom both
     * use RC_OPEN_ROOM, so a win is handled the same way on either path.
     */
    private static final int RC_CHOICE_INVENTORY = 1002;
    private static final int RC_OPEN_ROOM = 1003;

    private View btnPlayOffline;
    private View btnCreateRoom;
    private View mStartedRoomsView;
    private RecyclerView mOpenRoomList;
    private RecyclerView mStartedRoomList;
    private LinearLayoutManager mOpenRoomsLayoutManager;
    private LinearLayoutManager mStartedRoomsLayoutManager;
    private FirebaseRecyclerAdapter<Room, RoomViewHolder> mOpenRoomAdapter;
    private FirebaseRecyclerAdapter<String, RoomViewHolder> mStartedRoomAdapter;
    private DatabaseReference mStartedRoomsRef;
    /**
     * Hides the whole started-games section when the user's node has no children and shows it
     * otherwise; it is attached in onActivityCreated and removed in onDestroyView.
     */
    private ValueEventListener mStartedRoomsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Children are counted by iterating; a node with no data yields no children, so the
            // count stays 0 and the section becomes GONE.
            int childCount = 0;
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                childCount++;
            }
            mStartedRoomsView.setVisibility(childCount == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private CreateRoomDialog mCreateRoomDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Only views are looked up here; layout managers and adapters are attached later in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_jackpot_choice, container, false);
        btnPlayOffline = view.findViewById(R.id.button_play_offline);
        btnPlayOffline.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), OfflineJackpotActivity.class);
            startActivity(intent);
        });
        btnCreateRoom = view.findViewById(R.id.button_create_room);
        btnCreateRoom.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ChoiceInventoryActivity.class);
            // The picker's answer comes back through onActivityResult under RC_CHOICE_INVENTORY.
            startActivityForResult(intent, RC_CHOICE_INVENTORY);
        });
        mStartedRoomsView = view.findViewById(R.id.started_games_view);
        mOpenRoomList = (RecyclerView) view.findViewById(R.id.open_room_list);
        mStartedRoomList = (RecyclerView) view.findViewById(R.id.started_room_list);
        getSmallToolbar().setCategoryText(getString(R.string.menu_jackpot));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mOpenRoomsLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout together with stack-from-end shows the last item in query order at the
        // top, so rooms A, B, C are listed as C, B, A.
        mOpenRoomsLayoutManager.setReverseLayout(true);
        mOpenRoomsLayoutManager.setStackFromEnd(true);
        mStartedRoomsLayoutManager = new LinearLayoutManager(getActivity());
        mStartedRoomsLayoutManager.setReverseLayout(true);
        mStartedRoomsLayoutManager.setStackFromEnd(true);
        mOpenRoomList.setLayoutManager(mOpenRoomsLayoutManager);
        mStartedRoomList.setLayoutManager(mStartedRoomsLayoutManager);

        // Only rooms whose isFinished child is the boolean false match; rooms that tie on that
        // value are ordered by key before the reversed layout flips them.
        Query openRoomQuery = getRoomsRef().orderByChild("isFinished").equalTo(false);
        FirebaseRecyclerOptions<Room> options =
                new FirebaseRecyclerOptions.Builder<Room>()
                        .setQuery(openRoomQuery, Room.class)
                        .build();

        mOpenRoomAdapter = new FirebaseRecyclerAdapter<Room, RoomViewHolder>(options) {

            @Override
            protected void onBindViewHolder(RoomViewHolder viewHolder, int position, Room model) {
                // The room is identified by the database key of the bound snapshot, not by any
                // field of the Room model.
                final DatabaseReference roomRef = getRef(position);
                final String roomKey = roomRef.getKey();
                // Click listener for normal items
                viewHolder.itemView.setOnClickListener(view -> openRoom(roomKey));
                // Long click is not consumed
                viewHolder.itemView.setOnLongClickListener(view -> false);

                viewHolder.bindRoom(model);
            }

            @Override
            public RoomViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(group.getContext());
                View view = inflater.inflate(R.layout.layout_room_item, group, false);
                return new RoomViewHolder(view);
            }
        };
        // Listening starts here because the adapter is built after onStart has already run on
        // first creation; the null checks in onStart cover that same ordering.
        mOpenRoomAdapter.startListening();
        mOpenRoomList.setAdapter(mOpenRoomAdapter);

        // One reference serves two readers: the value listener that drives section visibility, and
        // the second adapter, which reads each child as a plain String keyed by room key.
        mStartedRoomsRef = getStartedRoomsRef();
        mStartedRoomsRef.addValueEventListener(mStartedRoomsListener);
        FirebaseRecyclerOptions<String> options2 =
                new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(mStartedRoomsRef, String.class)
                        .build();
        mStartedRoomAdapter = new FirebaseRecyclerAdapter<String, RoomViewHolder>(options2) {

            @Override
            protected void onBindViewHolder(RoomViewHolder viewHolder, int position, String model) {
                DatabaseReference roomRef = getRef(position);
                // Click listener for normal items
                viewHolder.itemView.setOnClickListener(view -> openRoom(roomRef.getKey()));
                // Only the String stored under the user's entry is available here, unlike the full
                // Room bound in the open list.
                viewHolder.bindOnlyName(model);
            }

            @Override
            public RoomViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(group.getContext());
                View view = inflater.inflate(R.layout.layout_room_item, group, false);
                return new RoomViewHolder(view);
            }
        };
        mStartedRoomAdapter.startListening();
        mStartedRoomList.setAdapter(mStartedRoomAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Adapters are null until onActivityCreated has run, hence the checks.
        if (mOpenRoomAdapter != null) {
            mOpenRoomAdapter.startListening();
        }
        if (mStartedRoomAdapter != null) {
            mStartedRoomAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both adapters stop streaming while the fragment is stopped, and onStart resumes them.
        if (mOpenRoomAdapter != null) {
            mOpenRoomAdapter.stopListening();
        }
        if (mStartedRoomAdapter != null) {
            mStartedRoomAdapter.stopListening();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_OK means an inventory selection was returned. The create dialog opens only
        // when at least one key was chosen.
        if (requestCode == RC_CHOICE_INVENTORY && resultCode == ChoiceInventoryActivity.RC_OK) {
            // The create dialog opens only if the returned key list is not empty.
            ArrayList<String> keys = data.getStringArrayListExtra(ChoiceInventoryActivity.KEY_INVENTORY_KEYS);
            if (!keys.isEmpty()) {
                openDialogCreateRoom(keys);
            }
        }

        // RC_WIN from a room screen triggers the rate-us dialog, or the interstitial when
        // that dialog is not shown.
        if (requestCode == RC_OPEN_ROOM && resultCode == RoomActivity.RC_WIN) {
            // If mBaseActivity is null, a win result is ignored.
            if (mBaseActivity != null) {
                if (!mBaseActivity.tryToShowRateUsDialog()) {
                    mBaseActivity.forceShowInterstitial();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mStartedRoomsRef != null) {
            // The value listener is detached with the view because it writes to mStartedRoomsView;
            // the adapters are stopped separately in onStop.
            mStartedRoomsRef.removeEventListener(mStartedRoomsListener);
        }

        if (mCreateRoomDialog != null) {
            // Clearing the listener means the dialog no longer holds a callback into this fragment
            // once its view is gone.
            mCreateRoomDialog.setListener(null);
        }
    }

    private void openDialogCreateRoom(ArrayList<String> keys) {
        // The username comes from users/{uid}/username, and the progress dialog stays up until one
        // of the two single-read callbacks hides it.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference usernameRef = FirebaseDatabase.getInstance().getReference("users")
                .child(userId).child("username");
        showProgressDialog();
        usernameRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                hideProgressDialog();
                String username = dataSnapshot.getValue(String.class);
                // If the username node is absent, getValue returns null and that null is passed to
                // the dialog unchanged.
                mCreateRoomDialog = new CreateRoomDialog(getActivity(), username);
                mCreateRoomDialog.setListener(new CreateRoomDialog.OnCreateRoomDialogListener() {
                    @Override
                    public void success(Room newRoom) {
                        // The keys captured from the picker result travel with the dialog's Room
                        // into createRoom.
                        JackpotChoiceFragment.this.createRoom(newRoom, keys);
                    }

                    @Override
                    public void cancel() {
                    }
                });
                // Back presses and outside taps do not dismiss the dialog.
                mCreateRoomDialog.setCancelable(false);
                mCreateRoomDialog.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressDialog();
                // On a failed read no dialog is created, so the chosen keys are dropped.
                handleDatabaseError("Get Username", databaseError);
            }
        });
    }

    private void openRoom(String key) {
        // When the connection check fails, no screen is started.
        if (!checkInternetConnection(true)) {
            return;
        }

        Intent intent = new Intent(getActivity(), RoomActivity.class);
        // See mode carries only the room key, while createRoom sends ACTION_CREATE with the full
        // model and inventory keys.
        intent.setAction(RoomActivity.ACTION_SEE);
        intent.putExtra(RoomActivity.EXTRA_ROOM_KEY, key);
        startActivityForResult(intent, RC_OPEN_ROOM);
    }

    private void createRoom(Room model, ArrayList<String> keys) {
        if (!checkInternetConnection(true)) {
            return;
        }

        Intent intent = new Intent(getActivity(), RoomActivity.class);
        intent.setAction(RoomActivity.ACTION_CREATE);
        intent.putExtra(RoomActivity.EXTRA_ROOM_MODEL, model);
        // The same keys that produced the dialog go to RoomActivity, and the result returns under
        // RC_OPEN_ROOM.
        intent.putStringArrayListExtra(RoomActivity.EXTRA_INVENTORY_KEYS, keys);
        startActivityForResult(intent, RC_OPEN_ROOM);
    }

    private void removeRoom(DatabaseReference roomRef) {
        String roomKey = roomRef.getKey();
        Log.d(TAG, "Room key: " + roomKey);
        roomRef.removeValue();
        FirebaseDatabase.getInstance().getReference("jackpot").child("room-weapons").child(roomKey).removeValue();
        FirebaseDatabase.getInstance().getReference("jackpot").child("room-users").child(roomKey).removeValue();
        FirebaseDatabase.getInstance().getReference("jackpot").child("room-roll").child(roomKey).removeValue();
    }

    private DatabaseReference getRoomsRef() {
        // Root of all rooms, filtered by isFinished in onActivityCreated.
        return FirebaseDatabase.getInstance().getReference("/jackpot/rooms");
    }

    private DatabaseReference getStartedRoomsRef() {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The path is built from the user's uid; for a uid of u1 it is /jackpot/user-rooms/u1.
        return FirebaseDatabase.getInstance().getReference("/jackpot/user-rooms/" + userId);
    }
}
