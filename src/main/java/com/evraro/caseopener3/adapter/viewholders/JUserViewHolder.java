/*
 * RecyclerView holder for a user row: it loads an avatar image into imageView and sets a text
 * line. mainContent is exposed for callers to use.
 */
package com.evraro.caseopener3.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evraro.caseopener3.R;

public class JUserViewHolder extends RecyclerView.ViewHolder {
    public View mainContent;
    public ImageView imageView;
    public TextView textView;

    public JUserViewHolder(View v) {
        super(v);

        mainContent = v.findViewById(R.id.main_content);
        imageView = (ImageView) v.findViewById(R.id.image);
        textView = (TextView) v.findViewById(R.id.text);
    }

    public void bindJUser(String img, String text) {
        // Glide is tied to the item view's context and shows default_user_icon until the image at
        // img has loaded.
        Glide.with(itemView.getContext())
                .load(img)
                .placeholder(R.drawable.default_user_icon)
                .into(imageView);
        textView.setText(text);
    }
}
