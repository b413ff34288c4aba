/*
 * Base ArrayAdapter that inflates one fixed layout for every row and hands each item to a holder
 * that subclasses create. A row's holder is made when its view is first inflated and stored as the
 * view's tag. It is then fetched again whenever the list recycles that view, so only fresh views
 * pay for inflation and holder lookup.
 */
package com.evraro.caseopener3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class BaseSimpleAdapter<T> extends ArrayAdapter<T> {
    private final int layout;
    private List<T> items;

    public BaseSimpleAdapter(Context context, int layout, List<T> items) {
        // Resource 0 is passed because getView is overridden and inflates the layout given here
        // instead.
        super(context, 0, items);
        this.layout = layout;
        this.items = items;
    }
    /**
     * Leaves items unset, so getItems returns null for adapters built from an array.
     */
    public BaseSimpleAdapter(Context context, int layout, T[] objects) {
        super(context, 0, objects);
        this.layout = layout;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseHolder) convertView.getTag();
        }

        // An exception while filling a row is printed and swallowed, so the row view is still
        // returned to the list.
        try {
            //noinspection unchecked
            holder.inject(getItem(position));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    protected abstract BaseHolder<T> createHolder(View convertView);

    public interface BaseHolder<T> {
        void inject(T element);
    }

}
