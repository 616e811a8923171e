/*
 * Gives small on-screen buttons a shared press behaviour and turns each release into a command
 * chosen by the string passed in when the listener was attached. Pressing scales the view up with
 * a springy DampedCosineInterpolator, and releasing scales it back. Edit-mode buttons send a
 * broadcast action on release. Player buttons start MusicService or MainService, and the shuffle,
 * repeat and favourite buttons also update Preferences or the database and refresh their own icon.
 * Repeat state in Preferences is shared with updateRepeatIcon: 0 is off, 1 is repeat, and 2 and 3
 * are repeat once.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;

public class ControlButtons {

    /**
     * On release, broadcasts one EDIT_MODE_* action picked by a case-insensitive match of extra
     * against seven bot_* keys; an unmatched extra animates but sends nothing. extra must be
     * non-null: it is only dereferenced on release, so a null throws then rather than when the
     * listener is attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void attachEditModeListener(View button, final Context context, final String extra) {
        Interpolator mInterpolator = new DampedCosineInterpolator();

        // Returning true consumes every event, ACTION_DOWN included, so the view keeps getting the
        // gesture. The command fires on ACTION_UP wherever the finger lifts, since the up
        // coordinates are never checked against the view bounds.
        button.setOnTouchListener(new View.OnTouchListener() {
            // Press time and position are recorded on ACTION_DOWN and appear only in the debug log
            // line.
            private float x1, y1;
            long t1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        t1 = System.currentTimeMillis();
                        x1 = event.getX();
                        y1 = event.getY();
                        Log.d("LayoutClickAnimation", "t1 " + t1 + "x1 = " + x1 + " y1= " + y1);
                        // ViewPropertyAnimator starts by itself on the next frame, so no start()
                        // call is needed. The damped interpolator peaks near 1.28 of the range, so
                        // around 63 ms the scale reaches about 1 + 0.3 × 1.28 ≈ 1.39.
                        v.animate()
                                .scaleX(1.3f)
                                .scaleY(1.3f)
                                .setDuration(100)
                                .setInterpolator(mInterpolator);
                    }
                    break;
                    case MotionEvent.ACTION_UP: {

                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(300)
                                .setInterpolator(mInterpolator);
                        // One Intent serves every branch below; the seven keys are distinct, so at
                        // most one branch sets an action and broadcasts it.
                        Intent i = new Intent();
                        if (extra.equalsIgnoreCase("bot_play")) {
                            i.setAction("EDIT_MODE_PLAY");
                            context.sendBroadcast(i);
                        }
                        if (extra.equalsIgnoreCase("bot_add")) {
                            i.setAction("EDIT_MODE_ADD");
                            context.sendBroadcast(i);
                        }
                        if (extra.equalsIgnoreCase("bot_share")) {
                            i.setAction("EDIT_MODE_SHARE");
                            context.sendBroadcast(i);
                        }
                        if (extra.equalsIgnoreCase("bot_delete")) {
                            i.setAction("EDIT_MODE_DELETE");
                            context.sendBroadcast(i);
                        }
                        if (extra.equalsIgnoreCase("bot_remove")) {
                            i.setAction("EDIT_MODE_REMOVE");
                            context.sendBroadcast(i);
                        }
                        if (extra.equalsIgnoreCase("bot_rename")) {
                            i.setAction("EDIT_MODE_RENAME");
                            context.sendBroadcast(i);
                        }
                        if (extra.equalsIgnoreCase("bot_edit_tag")) {
                            i.setAction("EDIT_MODE_TAG");
                            context.sendBroadcast(i);
                        }
                    }
                    break;
                }
                return true;

            }

        });
    }

    /**
     * Maps the stored REPEAT_MODE to an icon: 0 shows repeat_off, 1 shows repeat, and both 2 and 3
     * show repeat_once. Any other value leaves the current image as it is.
     */
    public static void updateRepeatIcon(ImageView view) {
        if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 0)
            view.setImageResource(R.drawable.repeat_off);
        else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 2)
            view.setImageResource(R.drawable.repeat_once);
        else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 1)
            view.setImageResource(R.drawable.repeat);
        else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 3)
            view.setImageResource(R.drawable.repeat_once);

    }

    /**
     * Uses the same press animation as the edit-mode listener. On release, extra is matched
     * case-insensitively in an else-if chain, so at most one command runs and an unmatched extra
     * only animates. The repeat key (when the mode is 3) and the addfavorite key cast context to
     * Common.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void attachPlayerControlListener(final ImageView button, final Context context, final String extra) {
        Interpolator mInterpolator = new DampedCosineInterpolator();

        button.setOnTouchListener(new View.OnTouchListener() {
            private float x1, y1;
            long t1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        t1 = System.currentTimeMillis();
                        x1 = event.getX();
                        y1 = event.getY();
                        Log.d("LayoutClickAnimation", "t1 " + t1 + "x1 = " + x1 + " y1= " + y1);

                        v.animate()
                                .scaleX(1.3f)
                                .scaleY(1.3f)
                                .setDuration(100)
                                .setInterpolator(mInterpolator);

                    }
                    break;
                    case MotionEvent.ACTION_UP: {

                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(300)
                                .setInterpolator(mInterpolator);

                        Intent i;
                        if (extra.equalsIgnoreCase("next")) {
                            i = new Intent(context, MusicService.class);
                            i.setAction("com.norvemex.ea.eps.musicedgepro.action.NEXT");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(i);
                        } else if (extra.equalsIgnoreCase("previous")) {
                            i = new Intent(context, MusicService.class);
                            i.setAction("com.norvemex.ea.eps.musicedgepro.action.PREVIOUS");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(i);
                        } else if (extra.equalsIgnoreCase("playpause")) {
                            i = new Intent(context, MusicService.class);
                            i.setAction("com.norvemex.ea.eps.musicedgepro.action.PAUSE");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(i);
                        } else if (extra.equalsIgnoreCase("shuff")) {
                            // Any non-zero SHUFFLE_MODE counts as on, so shuffle is switched on
                            // only from 0. The service is told first, then the icon and the stored
                            // value flip between 0 and 1.
                            if (Preferences.getInstance().getInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0) == 0) {
                                i = new Intent(context, MusicService.class);
                                i.setAction("ACTION_SHUFF");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(i);
                                setShuffleIcon(button, true, context);

                                Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);
                            } else {
                                i = new Intent(context, MusicService.class);
                                i.setAction("ACTION_SHUFF_OFF");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(i);
                                setShuffleIcon(button, false, context);

                                Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0);
                            }
                        } else if (extra.equalsIgnoreCase("repeat")) {
                            // Cycle the repeat mode: 0 -> 1 -> 2 -> 0, and 3 -> 0
                            if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 0) {
                                Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 1);


                            } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 1) {
                                Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 2);

                            } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 2) {
                                Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 0);

                            } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 3) {
                                ((Common) context).getService().clearAbRepeat();
                                // After the service's A-B repeat is cleared, mode 3 drops straight
                                // to 0 instead of advancing like the other modes.
                                Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 0);
                            }
                            // The new mode is stored before ACTION_REPEAT is sent and before
                            // updateRepeatIcon reads it: from 1 the write stores 2 and the button
                            // shows repeat_once. A stored value outside 0–3 is not rewritten, yet
                            // the action is still sent.
                            i = new Intent(context, MusicService.class);
                            i.setAction("ACTION_REPEAT");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(i);
                            updateRepeatIcon(button);
                        } else if (extra.equalsIgnoreCase("openactivity")) {
                            // Unlike the MusicService commands, this one goes to MainService and
                            // carries no NEW_TASK flag.
                            i = new Intent(context, MainService.class);
                            i.setAction("OPEN_ACTIVITY");
                            context.startService(i);
                        } else if (extra.equalsIgnoreCase("addfavorite")) {
                            // isLove becomes true only if the toggle succeeds and the song is then
                            // found in favourites. An exception from the cast, database or service
                            // is only printed, and the update below still goes out with is_love
                            // false.
                            boolean isLove = false;
                            try {
                                Common c = (Common) context;
                                c.getDatabase().toggleFavorite(c.getService().getCurrentSong());
                                if (c.getDatabase().isFavorite(c.getService().getCurrentSong().id)) {
                                    // After the toggle, a song that is now a favourite gets the
                                    // no_love image, and one that is not gets love.
                                    button.setImageResource(R.drawable.no_love);
                                    isLove = true;
                                } else
                                    button.setImageResource(R.drawable.love);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The same intent with is_love is both delivered to MainService and
                            // broadcast, so the service and UPDATE_FAVORITE_UI receivers see the
                            // same state.
                            i = new Intent(context, MainService.class);
                            i.setAction("UPDATE_FAVORITE_UI");
                            i.putExtra("is_love", isLove);

                            context.startService(i);

                            context.sendBroadcast(i);
                        }
                    }
                    break;
                }
                return true;
            }

        });
    }



    /**
     * Picks shuff_on or shuff_off from isOn; the caller passes the mode being switched to, before
     * it is stored.
     */
    private static void setShuffleIcon(ImageView shuff, boolean isOn, Context context) {
        if (isOn)
            shuff.setImageDrawable(context.getResources().getDrawable(R.drawable.shuff_on));
        else
            shuff.setImageDrawable(context.getResources().getDrawable(R.drawable.shuff_off));
    }

}
