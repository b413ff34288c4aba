/*
 * Lets the user edit their nickname in a dialog that back presses and outside taps cannot dismiss.
 * A text watcher keeps the shared nickname field in sync with the edit box, removing a leading
 * digit and capping the length at 25. setNickname() seeds both the text and the result listener.
 * OK rejects names under 3 characters with a toast; otherwise it reports the name to the listener,
 * writes it under users/<uid>/username in Firebase Realtime Database for the signed-in user, and
 * closes the dialog.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.evraro.caseopener3.R;

public class EditNicknameDialog extends Dialog {
    EditText mNicknameView;
    OnEditNicknameResultListener mListener;
    String nickname;

    static final int MIN_LENGTH = 3;
    static final int MAX_LENGTH = 25;

    public interface OnEditNicknameResultListener {
        void result(String nickname);
    }

    public EditNicknameDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        // Because the dialog is not cancelable, OK is the only control in the dialog that closes
        // it.
        setCancelable(false);
    }

    public void setNickname(String nickname, OnEditNicknameResultListener listener) {
        this.nickname = nickname;
        // setText runs the watcher, which may rewrite this.nickname; for example "7ace" becomes
        // "ace", so the selection below uses the cleaned length.
        mNicknameView.setText(this.nickname);
        mNicknameView.setSelection(this.nickname.length());
        this.mListener = listener;
    }

    @Override
    public void show() {
        super.show();

        int width = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.80);

        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        // The keyboard request is posted so it runs after the dialog has been shown.
        mNicknameView.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mNicknameView, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * The owner must call this when done; cancel() here does not call it.
     */
    public void clean() {
        mNicknameView.removeTextChangedListener(mTextWatcher);
        this.mListener = null;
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
            // A nickname must not start with a digit
            try {
                // parseInt succeeds only for a digit, and deleting that digit re-enters this
                // method, so "12ab" ends as "ab". Empty text throws from charAt and is skipped.
                Integer.parseInt(String.valueOf(s.charAt(0)));
                s.delete(0, 1);
            } catch (Throwable e) {
                // ignored
            }

            if (s.length() > MAX_LENGTH) {
                s.delete(s.length() - 1, s.length());
            }

            nickname = s.toString();
        }
    };

    View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_nickname, null);

        mNicknameView = view.findViewById(R.id.nickname_view);
        mNicknameView.addTextChangedListener(mTextWatcher);

        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nickname is only set by setNickname or by the watcher, so one of them must have
                // run before OK is pressed.
                if (nickname.length() < MIN_LENGTH) {
                    Toast.makeText(getContext(), R.string.dialog_choice_nickname_very_short_nickname, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mListener != null) {
                    mListener.result(nickname);
                }

                updateUserNickname();

                cancel();
            }
        });

        return view;
    }

    void updateUserNickname() {
        // This expects a signed-in Firebase user, and the write has no completion handling.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        FirebaseDatabase.getInstance().getReference("users").child(uid).child("username").setValue(nickname);
    }


}
