/*
 * Shows a list of settings as an expandable list. Each group is a Map.Entry pairing a parameter id
 * with the value id chosen for it, and its children are that parameter's ParamValue options, found
 * in mValues by the parameter id. Group rows show the parameter title and the name of the chosen
 * option. Child rows show each option with a radio button checked when its valueId equals the
 * group's stored value. The adapter is also the list's child-click listener: a click writes the
 * option's valueId into the caller's entry and redraws, so the caller sees the new selection
 * through mSettings.
 */
package com.evraro.caseopener3.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.ParamValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SettingsAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {

    /**
     * List order sets group positions. Every key must have a list in mValues, or the lookups below
     * get null and throw. Entries must support setValue, since onChildClick changes them in place.
     */
    public final ArrayList<Map.Entry<Integer, Long>> mSettings;
    public final Map<Integer, List<ParamValue>> mValues;

    public SettingsAdapter(ArrayList<Map.Entry<Integer, Long>> settings,
                           Map<Integer, List<ParamValue>> values) {
        mSettings = settings;
        mValues = values;
    }

    @Override
    public int getGroupCount() {
        return mSettings.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count is the size of the option list stored under this group's parameter id.
        final int id = mSettings.get(groupPosition).getKey(); //CHECKSTYLE IGNORE THIS LINE
        return mValues.get(id).size();
    }

    @Override
    public Map.Entry<Integer, Long> getGroup(int groupPosition) {
        return mSettings.get(groupPosition);
    }

    @Override
    public ParamValue getChild(int groupPosition, int childPosition) {
        final int id = mSettings.get(groupPosition).getKey(); //CHECKSTYLE IGNORE THIS LINE
        return mValues.get(id).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are parameter ids and child ids are option valueIds, which is what lets
        // hasStableIds report true.
        return mSettings.get(groupPosition).getKey();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        final int id = mSettings.get(groupPosition).getKey(); //CHECKSTYLE IGNORE THIS LINE
        return mValues.get(id).get(childPosition).valueId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupHolder holder;

        // Inflates and caches the holder in the view's tag only for a new view. A recycled view
        // gets its holder back from the tag instead of looking its children up again.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout_list_group, parent, false);

            holder = new GroupHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        final Map.Entry<Integer, Long> entry = mSettings.get(groupPosition);

        // Linear search for the option matching the stored value id. If none matches, value stays
        // null and the value text is set to an empty string.
        ParamValue value = null;
        for (ParamValue sub : mValues.get(entry.getKey())) {
            if (entry.getValue() == sub.valueId) {
                value = sub;
                break;
            }
        }

        holder.groupName.setText(ParamValue.getTitleByParameterId(entry.getKey()));
        holder.valueName.setText(value == null ? "" : value.valueName);
        // The two arrows swap visibility, so exactly one shows: up while expanded, down while
        // collapsed.
        holder.expandArrowDown.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
        holder.expandArrowUp.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final ChildHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout_list_group_child, parent, false);

            holder = new ChildHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        final Map.Entry<Integer, Long> entry = mSettings.get(groupPosition);

        final ParamValue value = mValues.get(entry.getKey()).get(childPosition);

        holder.childName.setText(value.valueName);
        // Set on every bind, so a recycled row never keeps a check from another option. Only the
        // option equal to the stored value is checked.
        holder.radioButton.setChecked(value.valueId == entry.getValue());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final Map.Entry<Integer, Long> entry = mSettings.get(groupPosition);

        final long value = mValues.get(entry.getKey()).get(childPosition).valueId;
        // Only a different option changes anything. For example, if the stored value is 3 and
        // option 5 is clicked, the entry becomes 5 and notifyDataSetChanged redraws the group text
        // and moves the radio check. Clicking option 3 again redraws nothing.
        if (entry.getValue() != value) {
            entry.setValue(value);
            notifyDataSetChanged();
        }

        // Returning true marks the click as handled.
        return true;
    }

    /**
     * Caches the four group-row views so getGroupView can rebind without findViewById.
     */
    private static class GroupHolder {

        public TextView groupName;
        public TextView valueName;
        public ImageView expandArrowDown;
        public ImageView expandArrowUp;

        public GroupHolder(View view) {
            groupName = (TextView) view.findViewById(R.id.group_name);
            valueName = (TextView) view.findViewById(R.id.value_name);
            expandArrowDown = (ImageView) view.findViewById(R.id.expand_arrow_down);
            expandArrowUp = (ImageView) view.findViewById(R.id.expand_arrow_up);
        }
    }

    /**
     * Caches the child row's label and radio button for reuse by getChildView.
     */
    private static class ChildHolder {

        public TextView childName;
        public RadioButton radioButton;

        public ChildHolder(View view) {
            childName = (TextView) view.findViewById(R.id.child_name);
            radioButton = (RadioButton) view.findViewById(R.id.radio_button);
        }
    }
}
