/*
 * Lets the user pick one of four price levels from a radio-button list and keeps the choice, which
 * the caller reads with getCurLevel() once the dialog closes. Tapping a row records the level,
 * redraws the radio buttons and closes the dialog shortly after. OK closes it without changing the
 * level. Each new instance starts at VERY_LOW.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evraro.caseopener3.R;

public class PriceLevelDialog extends Dialog {
    /**
     * Current choice, passed to the adapter through setLevel so the checked radio button matches
     * it.
     */
    private Level mCurLevel=Level.VERY_LOW;
    private ListView mParametersList;

    public PriceLevelDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        // Back key and outside taps close this dialog and leave the level unchanged.
        setCancelable(true);
    }

    private View getView() {
        final View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_jackpot_settings, null, false);

        final SettingsAdapter adapter = new SettingsAdapter(getContext(),
                R.layout.layout_list_item_radio_batton, android.R.id.text1,
                Level.values());
        adapter.setLevel(mCurLevel);

        mParametersList = (ListView) view.findViewById(R.id.level_list_view);
        mParametersList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mParametersList.setAdapter(adapter);
        mParametersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // Records and redraws first, then closes after 300 ms so the newly checked radio
                // button is visible before the dialog goes away.
                mCurLevel = adapter.getItem(position);
                adapter.setLevel(mCurLevel);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancel();
                    }
                }, 300);
            }
        });
        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        return view;
    }

    public Level getCurLevel() {
        return mCurLevel;
    }

    /**
     * Draws each Level with its string resource and checks its radio button only for the adapter's
     * own current level, not for the ListView's checked item.
     */
    private static class SettingsAdapter extends ArrayAdapter<Level> {
        private Level mCurLevel;

        public SettingsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull Level[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public void setLevel(Level level) {
            mCurLevel = level;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The superclass inflates or reuses the row and sets text1 to the enum's toString();
            // that text is then replaced by the level's string resource.
            final View rootView = super.getView(position, convertView, parent);

            Holder holder = (Holder) rootView.getTag();
            if (holder == null)
                holder = new Holder(rootView);

            final Level item = getItem(position);
            holder.text.setText(item.text);
            holder.radioButton.setChecked(mCurLevel == item);
            return rootView;
        }

        private static class Holder {
            public TextView text;
            public RadioButton radioButton;

            public Holder(View rootView) {
                text = (TextView) rootView.findViewById(android.R.id.text1);
                radioButton = (RadioButton) rootView.findViewById(R.id.radio_button);
            }
        }

    }

    /**
     * Declaration order sets both the list order and the ordinal; each constant holds the string
     * resource id of its label.
     */
    public enum Level {
        VERY_LOW(R.string.price_level_very_low),
        LOW(R.string.price_level_low),
        NORMAL(R.string.price_level_normal),
        HIGH(R.string.price_level_high);

        public final int text;

        Level(int stringRes) {
            this.text = stringRes;
        }
    }


}
