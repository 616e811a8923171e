/*
 * Builds one white, centred TextView per title in code and forwards two signals from it to a
 * TabListener. The first is a touch-down, sent as soon as a finger lands. The second is a click
 * carrying the tab's position, sent once the tap completes. Both listeners are attached once per
 * holder in VH's constructor, so rebinding only swaps the text.
 */
package com.norvemex.ea.eps.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tab titles of the main screen's carousel. A touch on a tab and a tap on it are both
 * reported, so the screen knows the next carousel move was the user's.
 */
public class MainTabAdapter extends RecyclerView.Adapter<MainTabAdapter.VH> {

    public interface TabListener {
        void onTabClicked(int position);

        void onTabTouched();
    }

    private final String[] titles;
    private final Context context;
    private final TabListener listener;

    public MainTabAdapter(String[] titles, Context context, TabListener listener) {
        this.titles = titles;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView title = new TextView(context);
        // Width wraps the title, so tabs vary in width with their text, while height fills the
        // strip.
        title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title.setGravity(Gravity.CENTER);
        // 12 dp in pixels: at density 2.0 this is 24 px on each side, and the cast drops any
        // fraction.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, 0, padding, 0);
        title.setTextColor(0xFFFFFFFF);
        return new VH(title);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.title.setText(titles[position]);
    }

    public class VH extends RecyclerView.ViewHolder {

        TextView title;

        @SuppressLint("ClickableViewAccessibility")
        VH(TextView title) {
            super(title);
            this.title = title;
            title.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_DOWN is reported, so one tap yields a single onTabTouched rather
                    // than one per move event.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        listener.onTabTouched();
                    }
                    // Returning false leaves the event unconsumed, so the view's own click
                    // handling still runs and onClick can fire after the touch report.
                    return false;
                }
            });
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it reflects where the row is now
                    // rather than where it was when the holder was made.
                    listener.onTabClicked(getAdapterPosition());
                }
            });
        }
    }
}
