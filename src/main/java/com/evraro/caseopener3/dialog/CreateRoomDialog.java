/*
 * Collects a new room's name and member limit in a title-less dialog and hands the resulting Room
 * to a listener. The constructor inflates the layout first, which wires a text watcher and a seek
 * bar that write straight into the shared Room model. It then fills in the default name
 * "<userName>'s room" and a limit of 2. OK passes that model to success() and Cancel calls the
 * listener's cancel(); both buttons then close the dialog, which also detaches the text watcher.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.jackpot.Room;

public class CreateRoomDialog extends Dialog {
    EditText mRoomNameView;
    TextView mMemberCountView;
    SeekBar mMemberCountSeekBar;
    OnCreateRoomDialogListener mListener;
    Room mRoomModel;
    final String defaultRoomName;

    static final int MAX_ROOM_NAME_LENGTH = 35;

    public interface OnCreateRoomDialogListener {
        void success(Room result);
        void cancel();
    }

    public CreateRoomDialog(@NonNull Context context, String userName) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated before the default name exists, so the hint is applied only at
        // the end, once defaultRoomName is built.
        setContentView(getView());
        defaultRoomName = userName + "'s room";
        mRoomModel = new Room();
        mRoomModel.name = defaultRoomName;
        // Two is the value the seek bar handler reports at progress 0.
        mRoomModel.maxUserCount = 2;
        mRoomNameView.setHint(defaultRoomName);
    }

    public void setListener(OnCreateRoomDialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void show() {
        super.show();
        // This runs after super.show() so the window exists; on a 1080-pixel-wide screen the
        // dialog becomes 864 pixels wide.
        int width = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.80);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void cancel() {
        super.cancel();

        if (mRoomNameView != null)
            mRoomNameView.removeTextChangedListener(mTextWatcher);
    }

    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignored
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignored
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Deleting from the Editable re-enters this callback, so a 40-character paste loses
            // its last character once per pass until 35 remain.
            if (s.length() > MAX_ROOM_NAME_LENGTH) {
                s.delete(s.length() - 1, s.length());
            }

            // Surrounding spaces are dropped, so a name of only spaces becomes empty and the OK
            // handler falls back to the default.
            mRoomModel.name = s.toString().trim();
        }
    };

    View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_jackpot_room, null);

        mRoomNameView = view.findViewById(R.id.room_name_view);
        mRoomNameView.addTextChangedListener(mTextWatcher);

        mMemberCountView = view.findViewById(R.id.member_count_view);
        mMemberCountSeekBar = view.findViewById(R.id.member_count_seek_bar);

        mMemberCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by two, so progress 0 means 2 members and progress 6 means 8.
                int value = 2 + progress;
                mRoomModel.maxUserCount = value;
                mMemberCountView.setText(Integer.toString(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignored
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // ignored
            }
        });

        view.findViewById(R.id.button_cancel).setOnClickListener((v) -> {
            if (mListener != null)
                mListener.cancel();

            cancel();
        });

        view.findViewById(R.id.button_ok).setOnClickListener((v) -> {
            if (mListener != null) {
                // The default name is restored only when a listener is set; with no listener the
                // dialog just closes.
                if (mRoomModel.name.isEmpty()) {
                    mRoomModel.name = defaultRoomName;
                }

                mListener.success(mRoomModel);
            }

            cancel();
        });

        return view;
    }
}
