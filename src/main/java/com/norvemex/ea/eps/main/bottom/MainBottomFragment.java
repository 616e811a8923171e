/*
 * Runs the app's bottom bar: a now-playing strip with title, album, artwork and player buttons, an
 * edit-mode toolbar that cross-fades in over it, and colored edge shapes. The song shown comes
 * from the application's service when it runs. Otherwise it comes from the stored queue and saved
 * position, read on a background thread. A broadcast receiver, registered in onStart and removed
 * in onStop, drives edit mode, button dimming, the play/pause icon and now-playing refreshes.
 * Views are looked up in onCreateView, so most other methods need it to have run first. The
 * now-list button blurs the current artwork off the main thread and opens a queue sheet over it.
 */
package com.norvemex.ea.eps.main.bottom;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.main.now.NowActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.model.ControlButtons;
import com.norvemex.ea.eps.musicedgepro.queue.QueueBottomSheet;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements OnClickListener only for the now-list button; onClick's switch has a case for
 * R.id.now_list alone.
 */
public class MainBottomFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private Common app;
    RelativeLayout normalLayout;
    LinearLayout editModeLayout;
    RelativeLayout addButton;
    RelativeLayout shareButton;
    RelativeLayout deleteButton;
    RelativeLayout removeButton;
    RelativeLayout playButton;
    RelativeLayout renameButton;
    RelativeLayout editTagButton;
    RelativeLayout simpleOne;
    CardView albumArtHolder;

    /**
     * Set by updateNowPlaying from the service or the stored queue, and read by onClick to pick
     * artwork; it stays null until one of those paths finds a song.
     */
    private Song currentSong;
    /**
     * Written by the queue task on a worker thread and read in its onPostExecute on the UI thread;
     * it is not reset between calls.
     */
    private ArrayList<Song> songList;

    private TextView titleText;
    private TextView albumText;
    private ImageView albumArt;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nowListButton;

    private View shapeFull;
    private View shapeFullSub;
    private View shapeFullBg;
    private View shapeFullBgSub;
    private View shapeStart;
    private View shapeTop;
    private View shapeEnd;
    /**
     * Overlay shown by setDisabledOverlay(true) and hidden by setDisabledOverlay(false) or when
     * edit mode ends.
     */
    private View disableClickView;

    private QueueBottomSheet bottomSheet;

    /**
     * Flips on every switchColorScheme or switchColorSchemeFaded call: true means the next call
     * paints and shows the sub layers; false means it paints the main layers and fades the sub
     * layers out.
     */
    private boolean isColorToggled = true;
    /**
     * Color resource ids, resolved with getColor, from which color2 of the edge gradients is drawn
     * at random.
     */
    int[] colorPalette = {
            R.color.color_flashlight,
            R.color.color_off_screen,
            R.color.color_silent,
            R.color.color_auto_rotate,
            R.color.color_hotspot_tool,
            R.color.colorLocation,
            R.color.color6,
            R.color.color7,
            R.color.color8,
            R.color.color101,
            R.color.color12,
            R.color.color21,
            R.color.color31
    };
    /**
     * Color resource ids from which color1 of the edge gradients is drawn at random.
     */
    int[] accentPalette = {
            R.color.color7,
            R.color.color8,
            R.color.color91,
            R.color.color1,
            R.color.av_orange,
            R.color.av_deep_orange,
            R.color.color_silent,
            R.color.color_auto_rotate,
            R.color.color_hotspot_tool,
    };

    /**
     * String form of the last artwork URI built by loadAlbumArt, passed to NowActivity as
     * EXTRA_IMAGE_URI; null until the first load.
     */
    private String imageUri;


    /**
     * Chains two animations: fadeOutView goes to alpha 0, and only when that ends is it made
     * INVISIBLE and showView faded in, so the second view appears after the first is fully hidden.
     */
    private void fadeOutThenShow(final View fadeOutView, final View showView) {
        fadeOutView.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE keeps the view's layout space, and its alpha stays 0 until a
                        // later fadeIn raises it to 1.
                        fadeOutView.setVisibility(View.INVISIBLE);
                        fadeIn(showView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

    }

    /**
     * Builds the artwork URI from the song's album id and hands it to Picasso for loading into
     * albumArt.
     */
    private void loadAlbumArt(Song song) {
        Uri artworkUri = MediaUris.getAlbumArtUri(song.albumId);
        // Stored before loading, so openNowActivity passes this address even if the image never
        // appears.
        imageUri = artworkUri.toString();

        try {
            Picasso.get()
                    .load(imageUri)
                    .into(albumArt);
        } catch (Exception e) {
            albumArt.setImageResource(0); // Clear the artwork if Picasso fails to load it
        }
    }

    /**
     * Animates alpha up to 1 from wherever it is now, making the view VISIBLE as the animation
     * starts, so a view hidden by fadeOutThenShow reappears.
     */
    private void fadeIn(final View view) {
        view.animate()
                .alpha(1f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

    }

    /**
     * Refreshes the title, album and artwork. When the service runs, its current song is read at
     * once. Otherwise the queue and saved position are loaded in the background and applied later.
     * The marquee selection at the end runs right away in both cases, before any background result
     * arrives.
     */
    @SuppressLint("StaticFieldLeak")
    public void updateNowPlaying() {
        if (app.isServiceRunning()) {

            currentSong = app.getService().getCurrentSong();

            // A null song from the service leaves the previous text and artwork in place.
            if (currentSong != null) {
                titleText.setText(currentSong.title);
                albumText.setText(currentSong.album);
                loadAlbumArt(currentSong);
            }
        } else {
            try {
                // Database and preference reads run in doInBackground; the fields it sets are read
                // only in onPostExecute, on the UI thread.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    int songPosition;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            songList = app.getDatabase().getQueue();
                            // Position 0 is used when no position has been saved.
                            songPosition = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            // Shows the saved entry only when it is inside the queue: with three
                            // songs and saved position 5, nothing changes. If the read failed,
                            // songList keeps its earlier value, or null on the first call, and
                            // size() then throws into the catch below, as does a negative position
                            // in get().
                            if (songList.size() > 0 && songPosition < songList.size()) {

                                currentSong = songList.get(songPosition);
                                titleText.setText(songList.get(songPosition).title);
                                albumText.setText(songList.get(songPosition).album);
                                loadAlbumArt(songList.get(songPosition));

                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Runs on the shared thread pool, so it is not queued behind other AsyncTasks on
                // the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Selection lets TextViews set to marquee scroll long text.
        titleText.setSelected(true);
        albumText.setSelected(true);
    }

    /**
     * Times and measures each touch on tapLayout in pixels: opening happens when down-to-up lasts
     * under 200 ms or vertical travel exceeds 30. Down at y=100 and up at y=150 after 500 ms opens
     * (travel 50). A 400 ms press with no vertical travel does not.
     */
    private void setupTapListener(View tapLayout) {
        tapLayout.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY, upX, upY;
            long downTime, upTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upTime = System.currentTimeMillis();
                        upX = event.getX();
                        upY = event.getY();
                        // A quick tap or a vertical swipe opens the now playing screen
                        if (upTime - downTime < 200L || Math.abs(upY - downY) > 30) {
                            openNowActivity();
                        }
                        break;
                    }

                }
                // Every event is consumed; returning true on ACTION_DOWN is what makes ACTION_UP
                // reach this listener.
                return true;
            }
        });
    }

    /**
     * Starts NowActivity as a new task. For the "Sample Studio" title it sends no extras.
     * Otherwise it sends the title, the album text under EXTRA_ARTIST, and imageUri. Any
     * exception, such as from a context lost after detach, is only logged.
     */
    private void openNowActivity() {
        try {
            Intent intent = new Intent(getContext(), NowActivity.class);

            if (titleText.getText().equals("Sample Studio")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } else {
                intent.putExtra("EXTRA_SONG_NAME", titleText.getText());
                intent.putExtra("EXTRA_ARTIST", albumText.getText());
                intent.putExtra("EXTRA_IMAGE_URI", imageUri);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints both foreground edge shapes with the fixed main color, whatever switchColorScheme
     * last set; the background layers keep their colors.
     */
    @Override
    public void onPause() {
        ((GradientDrawable) shapeFullSub.getBackground()).setColor(getContext().getResources().getColor(R.color.main_color_ss));
        ((GradientDrawable) shapeFull.getBackground()).setColor(getContext().getResources().getColor(R.color.main_color_ss));
        super.onPause();
    }

    /**
     * Inflates without attaching to the container, then looks up and wires every view the other
     * methods use. The cast requires the application object to be a Common.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragment_bottom_bar, container, false);
        app = (Common) getActivity().getApplicationContext();

        simpleOne = rootView.findViewById(R.id.simple_one);
        setupTapListener(simpleOne);
        albumArtHolder = rootView.findViewById(R.id.album_art_holder);

        normalLayout = rootView.findViewById(R.id.layout_normal);
        editModeLayout = rootView.findViewById(R.id.layout_editmode);
        renameButton = rootView.findViewById(R.id.bot_rename);
        // Rename and remove start hidden; setEditMode shows them only for the pages that use them.
        renameButton.setVisibility(View.GONE);
        playButton = rootView.findViewById(R.id.bot_play);
        addButton = rootView.findViewById(R.id.bot_add);
        shareButton = rootView.findViewById(R.id.bot_share);
        deleteButton = rootView.findViewById(R.id.bot_delete);
        removeButton = rootView.findViewById(R.id.bot_remove);
        removeButton.setVisibility(View.GONE);
        editTagButton = rootView.findViewById(R.id.bot_edit_tag);

        // Each edit button gets a ControlButtons listener keyed by its tag string; the same tags
        // are reused when the receiver reattaches rename and edit tag.
        ControlButtons.attachEditModeListener(playButton, getContext(), "bot_play");
        ControlButtons.attachEditModeListener(addButton, getContext(), "bot_add");
        ControlButtons.attachEditModeListener(shareButton, getContext(), "bot_share");
        ControlButtons.attachEditModeListener(deleteButton, getContext(), "bot_delete");
        ControlButtons.attachEditModeListener(renameButton, getContext(), "bot_rename");
        ControlButtons.attachEditModeListener(removeButton, getContext(), "bot_remove");
        ControlButtons.attachEditModeListener(editTagButton, getContext(), "bot_edit_tag");

        // App player controls
        nextButton = rootView.findViewById(R.id.main_next);
        playPauseButton = rootView.findViewById(R.id.main_playpause);
        previousButton = rootView.findViewById(R.id.main_previous);
        nowListButton = rootView.findViewById(R.id.now_list);
        nowListButton.setOnClickListener(this);
        // Must come after app and playPauseButton are assigned, since it reads both.
        updatePlayPauseIcon();

        // Player buttons are wired the same way, keyed by "next", "previous" and "playpause".
        ControlButtons.attachPlayerControlListener(nextButton, getContext(), "next");
        ControlButtons.attachPlayerControlListener(previousButton, getContext(), "previous");
        ControlButtons.attachPlayerControlListener(playPauseButton, getContext(), "playpause");


        // These shapes are repainted by switchColorScheme, switchColorSchemeFaded and onPause.
        shapeFull = rootView.findViewById(R.id.shape_full);
        shapeFullSub = rootView.findViewById(R.id.shape_full_sub);
        shapeFullBg = rootView.findViewById(R.id.shape_full_bg);
        shapeFullBgSub = rootView.findViewById(R.id.shape_full_bg_sub);
        shapeTop = rootView.findViewById(R.id.shape_top);
        shapeEnd = rootView.findViewById(R.id.shape_end);
        shapeStart = rootView.findViewById(R.id.shape_start);

        // Song info and artwork
        titleText = rootView.findViewById(R.id.title_text);
        albumText = rootView.findViewById(R.id.album_text);
        albumArt = rootView.findViewById(R.id.album_art);

        disableClickView = rootView.findViewById(R.id.disable_click_view);

        return rootView;
    }

    /**
     * True shows the overlay and dims the edit toolbar to 30% alpha; false hides the overlay
     * (keeping its space) and restores full alpha.
     */
    public void setDisabledOverlay(boolean disableOverlayVisible) {
        if (disableOverlayVisible) {
            disableClickView.setVisibility(View.VISIBLE);
            editModeLayout.setAlpha(0.3f);
        } else {
            disableClickView.setVisibility(View.INVISIBLE);
            editModeLayout.setAlpha(1f);
        }
    }

    /**
     * When on, first restores the default buttons (add and delete shown; remove, rename and edit
     * tag hidden), then adjusts per page. Playlist shows add, rename and remove. Track adds edit
     * tag. Favorite shows remove only. Playlist child shows add and remove. Pages are matched
     * case-insensitively against string resources, so callingPage must be non-null when on is
     * true. When off, callingPage is ignored.
     */
    public void setEditMode(boolean on, String callingPage) {
        if (on) {
            deleteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            editTagButton.setVisibility(View.GONE);

            // Pages without an entry below keep the default buttons
            if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_alb))) {

            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_artist))) {

            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_playlist))) {
                deleteButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_track))) {
                editTagButton.setVisibility(View.VISIBLE);
            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_genres))) {

            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_setting))) {

            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.title_folder))) {

            } else if (callingPage.equalsIgnoreCase(getString(R.string.favorite))) {
                deleteButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            } else if (callingPage.equalsIgnoreCase(getContext().getResources().getString(R.string.playlist_child))) {
                deleteButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }

            // The normal strip fades out fully before the toolbar fades in.
            fadeOutThenShow(normalLayout, editModeLayout);
        } else {
            // The 0.3 dim from setDisabledOverlay needs no reset here: the fade takes the
            // toolbar's alpha to 0, and the next fade-in brings it back to 1.
            disableClickView.setVisibility(View.INVISIBLE);
            fadeOutThenShow(editModeLayout, normalLayout);
        }


    }

    /**
     * Shows the pause icon only when the service runs and reports playing, else the play icon;
     * getService is called only after isServiceRunning returns true.
     */
    public void updatePlayPauseIcon() {
        if (app.isServiceRunning() && app.getService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
        }
    }

    /**
     * Alternates between two layer pairs using isColorToggled. On a toggled call, the color goes
     * straight onto the sub layers, which are shown. On the next call, the main layers take the
     * new color and the sub layers fade out and are hidden at the end. So calls with red, then
     * blue, leave red on the subs, then blue on the mains with the subs fading away. Each call
     * also redraws the edge gradients with fresh random colors.
     */
    public void switchColorScheme(int color) {

        // Fade background colors behind edge
        try {
            if (isColorToggled) {
                isColorToggled = false;
                shapeFullBgSub.setBackgroundColor(color);
                shapeFullBgSub.setVisibility(View.VISIBLE);

                ((GradientDrawable) shapeFullSub.getBackground()).setColor(color);
                shapeFullSub.setVisibility(View.VISIBLE);
            } else { // Fade out
                isColorToggled = true;
                ((GradientDrawable) shapeFull.getBackground()).setColor(color);
                shapeFullBg.setBackgroundColor(color);

                // One animation object drives both sub views, and its end listener hides both.
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        shapeFullSub.setVisibility(View.INVISIBLE);
                        shapeFullBgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shapeFullSub.startAnimation(fadeOutAnim);
                shapeFullBgSub.startAnimation(fadeOutAnim);
            }

            // Random gradient colors for the edge lines
            int randomColor = colorPalette[new Random().nextInt(colorPalette.length)];
            int color2 = getContext().getResources().getColor(randomColor);
            randomColor = accentPalette[new Random().nextInt(accentPalette.length)];
            int color1 = getContext().getResources().getColor(randomColor);

            // Start runs color1 to transparent, top runs color1 to color2, and end runs color2 to
            // transparent, so neighboring shapes share their colors.
            GradientDrawable gdStart = (GradientDrawable) shapeStart.getBackground();
            gdStart.setColors(new int[]{
                    color1,
                    Color.TRANSPARENT
            });
            GradientDrawable gdTop = (GradientDrawable) shapeTop.getBackground();
            gdTop.setColors(new int[]{
                    color1,
                    color2
            });
            GradientDrawable gdEnd = (GradientDrawable) shapeEnd.getBackground();
            gdEnd.setColors(new int[]{
                    color2,
                    Color.TRANSPARENT
            });
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Same as switchColorScheme, except that showing the sub layers also plays fade_in_bg_main on
     * both; the fade-out branch and the gradient logic are repeated here, so changes to either
     * need making in both methods.
     */
    public void switchColorSchemeFaded(int color) {


        // Fade background colors behind edge
        try {
            if (isColorToggled) { // Fade in
                isColorToggled = false;
                shapeFullBgSub.setBackgroundColor(color);
                shapeFullBgSub.setVisibility(View.VISIBLE);
                Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
                // One fade-in animation object is started on both sub views.
                shapeFullBgSub.startAnimation(fadeInAnim);

                ((GradientDrawable) shapeFullSub.getBackground()).setColor(color);
                shapeFullSub.setVisibility(View.VISIBLE);
                shapeFullSub.startAnimation(fadeInAnim);
            } else { // Fade out
                isColorToggled = true;
                ((GradientDrawable) shapeFull.getBackground()).setColor(color);
                shapeFullBg.setBackgroundColor(color);

                Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        shapeFullSub.setVisibility(View.INVISIBLE);
                        shapeFullBgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shapeFullSub.startAnimation(fadeOutAnim);
                shapeFullBgSub.startAnimation(fadeOutAnim);
            }

            // Random gradient colors for the edge lines
            int randomColor = colorPalette[new Random().nextInt(colorPalette.length)];
            int color2 = getContext().getResources().getColor(randomColor);
            randomColor = accentPalette[new Random().nextInt(accentPalette.length)];
            int color1 = getContext().getResources().getColor(randomColor);

            GradientDrawable gdStart = (GradientDrawable) shapeStart.getBackground();
            gdStart.setColors(new int[]{
                    color1,
                    Color.TRANSPARENT
            });
            GradientDrawable gdTop = (GradientDrawable) shapeTop.getBackground();
            gdTop.setColors(new int[]{
                    color1,
                    color2
            });
            GradientDrawable gdEnd = (GradientDrawable) shapeEnd.getBackground();
            gdEnd.setColors(new int[]{
                    color2,
                    Color.TRANSPARENT
            });
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Actions are checked in order. An UPDATE_NOW_PLAYING_UI broadcast falls to the last two
     * branches. The play/pause branch tests for an extra, not the action, so such a broadcast
     * carrying that extra only updates the icon. Without it, the title, album and artwork refresh
     * after 100 ms.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                // A null page is accepted because setEditMode ignores it when turning edit mode
                // off.
                setEditMode(false, null);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // The selection count enables rename and edit tag only when they are visible. A
                // count of exactly one restores full alpha and reattaches the listener. Any other
                // count, such as 0 or 2, dims the button to 0.3 and clears
                // focusable-in-touch-mode.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    if (renameButton.getVisibility() == View.VISIBLE) {
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                            renameButton.setAlpha(0.30f);
                            renameButton.setFocusableInTouchMode(false);
                        } else {
                            renameButton.setAlpha(1f);

                            ControlButtons.attachEditModeListener(renameButton, getContext(), "bot_rename");
                        }
                    }

                    if (editTagButton.getVisibility() == View.VISIBLE) {
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                            editTagButton.setAlpha(0.30f);
                            editTagButton.setFocusableInTouchMode(false);
                        } else {
                            editTagButton.setAlpha(1f);

                            ControlButtons.attachEditModeListener(editTagButton, getContext(), "bot_edit_tag");
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE")) {
                // A missing EDIT_MODE extra reads as false and leaves edit mode.
                String callingPage = intent.getStringExtra("EDIT_MODE_PAGE");

                setEditMode(intent.getBooleanExtra("EDIT_MODE", false), callingPage);
            } else if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")) {
                updatePlayPauseIcon();
            } else {
                // The Handler binds to the thread running onReceive, the main thread for this
                // registration, so updateNowPlaying runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateNowPlaying();
                    }
                }, 100);
            }
        }
    };

    /**
     * Registered here and removed in onStop, so broadcasts arrive only while the fragment is
     * started and its views exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        getActivity().registerReceiver(actionReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(actionReceiver);
    }

    /**
     * For the now-list button, decodes the current song's artwork in the background, blurs it and
     * shows it as the background of a new queue sheet.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.now_list:
                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04f; // Scale factor applied to the artwork before blurring
                    int radius = 3; // Strength of the blur

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Use current song to set artwork
                        try {
                            // A null currentSong or unreadable artwork throws here; the catch logs
                            // it and the task returns a null bitmap.
                            Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
                            Bitmap artworkBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);

                            // Blurred artwork becomes the sheet background
                            return BitmapBlur.blur(artworkBitmap, scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // The user may have left the screen while the artwork was blurred.
                        if (getActivity() == null || isStateSaved()) {
                            return;
                        }
                        // A null bitmap still reaches the sheet; the state check above matters
                        // because showing a fragment after its state is saved would throw.
                        bottomSheet = new QueueBottomSheet(bitmap);
                        bottomSheet.show(getActivity().getSupportFragmentManager(), "BOTTOM_SHEET");
                    }
                }.execute();

                break;
        }
    }

    /**
     * Broadcasts are not received while the fragment is stopped, so the now-playing strip is
     * refreshed each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateNowPlaying();
    }

}
