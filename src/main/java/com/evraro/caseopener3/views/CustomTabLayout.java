/*
 * Replaces each added tab's view with a TextView inflated from a settable layout, showing the
 * tab's text.
 */
package com.evraro.caseopener3.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evraro.caseopener3.R;

public class CustomTabLayout extends TabLayout {

    private int layoutId = R.layout.layout_tab;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Affects only tabs added after the call. The layout's root must be a TextView, because addTab
     * casts it.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void addTab(@NonNull Tab tab, boolean setSelected) {
        // The parent is passed to get layout params, but the view is not attached here, because
        // the tab takes it as its custom view.
        TextView tabView = (TextView) LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        tabView.setText(tab.getText());
        tab.setCustomView(tabView);
        super.addTab(tab, setSelected);
    }
}
