/*
 * Defines the contract between a jackpot screen and its presenter. View lists the display
 * operations the presenter drives: progress, the inventory picker, the join and leave buttons, the
 * room, the winner roll and the timer. Presenter lists the room actions the screen forwards to it,
 * and takes over the small toolbar's click callbacks by extending
 * SmallToolbar.OnSmallToolbarClickListener.
 */
package com.evraro.caseopener3.activity.jackpot;

import android.os.Handler;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.model.jackpot.JUser;
import com.evraro.caseopener3.model.jackpot.Room;
import com.evraro.caseopener3.views.ChoiceInventoryView;
import com.evraro.caseopener3.views.SmallToolbar;

import java.util.ArrayList;
import java.util.List;

public class JackpotMVP {

    public interface View {

        void handleDatabaseError(String message, DatabaseError databaseError);

        void forceBack();

        void showProgress();

        void hideProgress();

        void showChoiceInventory();

        void initChoiceInventory(ChoiceInventoryView.Initiator initiator);

        void reFilterChoiceInventory();

        void updateJoinButton(int userCount);

        void showLeaveButton(boolean visible);

        void updateRoom(Room room);

        void showUserRoll(List<JUser> users);

        void initInventoryList(Query query);

        void hideChoiceInventory();

        /**
         * Takes the remaining seconds together with a percentage, so the view can draw both at
         * once.
         */
        void updateTimerState(int second, float percent);
    }

    public interface Presenter extends SmallToolbar.OnSmallToolbarClickListener {

        /**
         * Gives the presenter the View it calls back into.
         */
        void setView(View view);
        void showUserList();
        void onClickBtnJoin();
        void joinSelf(String inventoryId);
        void removeSelf();
        boolean isThisContains();
        void showRoom(String roomId);
        void cleanup();
        /**
         * Returns a boolean outcome for the roll with the given winner's user id.
         */
        boolean finishRoll(String winnerUserId);
        void createRoom(Room room, ArrayList<String> statusKeys);
        Handler getMainHandler();
        float getPercent();
        void setStateCancelJoin();

        WeaponQuality getQuality(long qualityId);

        WeaponType getType(long typeId);

        void getResultAndExit();

        void leaveRoom();

        /**
         * Declared again from the toolbar listener, so toolbar clicks are part of the presenter
         * contract.
         */
        @Override
        void onToolbarLeftClicked(SmallToolbar toolbar, int leftState);

        @Override
        void onToolbarRightClicked(SmallToolbar toolbar, int rightState);
    }
}
