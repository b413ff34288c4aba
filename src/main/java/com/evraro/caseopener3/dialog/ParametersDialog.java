/*
 * Shows a single-choice list of one parameter's values, reports the tapped value's parameter and
 * value ids to a result listener, and then closes. The OK button closes the dialog without a
 * choice and tells the listener it was cancelled.
 */
package com.evraro.caseopener3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.ParamValue;

import java.util.List;

public class ParametersDialog extends Dialog implements AdapterView.OnItemClickListener {
    private ParametersDialogResultListener mResultListener;

    private ArrayAdapter<ParamValue> mAdapter;
    private ListView mListView;

    public interface ParametersDialogResultListener {
        void onParametersDialogResult(int parameterId, long valueId);

        void onParametersDialogCanceled();
    }

    public ParametersDialog(@NonNull Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
    }

    public void setResultListener(ParametersDialogResultListener listener) {
        mResultListener = listener;
    }

    public void setParameters(List<ParamValue> parameters, int selectedIndex) {
        // An empty list is ignored, leaving the previous items and check in place; otherwise the
        // items are replaced and selectedIndex is checked.
        if (parameters.isEmpty())
            return;

        mAdapter.clear();
        mAdapter.addAll(parameters);
        mListView.setItemChecked(selectedIndex, true);
    }

    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple_checkbox_list, null, false);
        // Starts empty until setParameters fills it; rows show each ParamValue's toString().
        mAdapter = new ArrayAdapter<>(getContext(), R.layout.layout_simple_checkbox_item);

        mListView = (ListView) view.findViewById(R.id.main_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mResultListener != null)
                    mResultListener.onParametersDialogCanceled();
                cancel();
            }
        });

        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads both ids from the tapped item and then closes right away; the listener is
        // optional.
        int param = mAdapter.getItem(position).parameterId;
        long valueId = mAdapter.getItem(position).valueId;

        if (mResultListener != null)
            mResultListener.onParametersDialogResult(param, valueId);
        cancel();
    }
}
