/*
 * Hosts the main music screen: a tab carousel above a pager of library fragments, a bottom
 * now-playing fragment, and two stacked background images showing blurred artwork of the current
 * song. The carousel and pager are kept in step through currentPage and the touched flag, so only
 * a user's touch on the carousel moves the pager, while page changes scroll the carousel. A
 * broadcast receiver, registered between onStart and onStop, drives edit mode, the selected-item
 * count, the play/pause icon and artwork reloads. Artwork is decoded and blurred on a background
 * task, then cross-faded on the main thread and sampled for a colour that is passed to the bottom
 * fragment. An overflow menu dialog, several dialogs and launch counters kept in preferences
 * complete the screen.
 */
package com.norvemex.ea.eps.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvemex.ea.eps.main.bottom.MainBottomFragment;
import com.norvemex.ea.eps.main.favorite.FavoriteFragment;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.FeedbackDialogView;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.RateDialogBuilder;
import com.norvemex.ea.eps.musicedgepro.album.AlbumFragment;
import com.norvemex.ea.eps.musicedgepro.artists.ArtistListFragment;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.setting.SettingFragment;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.folder.DirectoryFragment;
import com.norvemex.ea.eps.musicedgepro.genre.GenreFragment;
import com.norvemex.musicedgepro.launcherActivity.MainPagerAdapter;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NotScrollViewPager;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.songs.SongFragment;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.ArrayList;

/**
 * Registers itself as the click listener for the search and menu buttons and every menu dialog
 * item, and as the carousel's scroll-state and item-changed listener. The carousel callbacks cast
 * their view holders to MainTabAdapter.VH, so the carousel's adapter must be a MainTabAdapter, as
 * onCreate sets it.
 */
public class SSmusicActivity extends AppCompatActivity implements View.OnClickListener, DiscreteScrollView.ScrollStateChangeListener,
        DiscreteScrollView.OnItemChangedListener {

    /**
     * Index of the page last selected in the pager; scrollToItem snaps the carousel back here when
     * a carousel scroll ends without a user touch.
     */
    private int currentPage;
    /**
     * Set on a touch-down on the carousel or a tab and cleared by the next scrollToItem, so each
     * touch lets only one scroll end move the pager.
     */
    private boolean touched = false;
    private Common app;
    private ArrayList<Song> playlist;
    private Song currentSong;
    /**
     * Album id of the artwork last requested; starts at 0 and is compared before every load, so
     * the same album is not decoded and faded in twice in a row.
     */
    private long lastAlbumId;
    /**
     * Chooses which background layer receives the next artwork; onCreate sets it to true, so the
     * first image fades in on the sub layer.
     */
    private boolean bgToggle;
    private Handler handler;

    private DiscreteScrollView carouselView;
    private View disableTabView;
    private ImageView bgMainImage, bgSubImage;
    /**
     * Latest blurred artwork, written after a background load and read by both fade tasks on the
     * main thread.
     */
    private Bitmap albumBitmap;
    private NotScrollViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    private ImageView menuButton, searchButton;
    LinearLayout menuEdit, menuEq, menuSetting, menuFeedback, menuRate, menuPolicy, menuRemoveAds;
    Dialog menuDialog;
    RadioButton radioTitle;
    private RelativeLayout titleContainer, titleContainerEdit;
    private TextView titleEdit;

    private boolean editMode;
    /**
     * Item count last reported through the SUM_ITEM extra; the select-all toggle shows it when
     * checking all items.
     */
    private int selectedCount;

    public ArrayList<Song> songs;
    /**
     * Layout-stable and immersive flags keep content sized as if the system bars were present, and
     * the light navigation bar flag requests icons suited to a light bar; applied in onCreate.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    MainBottomFragment bottomFragment;

    /**
     * False until the first onResume, which loads artwork at once; later resumes delay the load.
     */
    private boolean resumed = false;

    /**
     * Handles the three actions registered in onStart. An UPDATE_NOW_PLAYING_UI intent carrying
     * the PLAY_PAUSE extra only refreshes the play/pause icon; one without that extra falls to the
     * last branch and reloads the background artwork.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by other components, and by onBackPressed, to leave edit mode;
            // setEditMode(false) restores the tabs and paging.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
                return;
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")){
                // The extras are applied in order: edit mode first, then the stored count, then
                // the title. A broadcast with only SUM_ITEM updates selectedCount without touching
                // the title.
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);
                }

                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    // Example: a value of 0 shows the select-tracks text and disables the bottom
                    // bar; 3 shows "3" and enables it.
                    showSelectedCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                    return;
                }
            } else if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")){
                bottomFragment.updatePlayPauseIcon();
            } else {
                loadBackgroundArt();
            }
        }
    };

    /**
     * Passed to MainTabAdapter. A tab click moves the pager directly, while a touch only marks the
     * gesture so the following carousel scroll end may change the page.
     */
    class ItemEventListener implements MainTabAdapter.TabListener {
        @Override
        public void onTabClicked(int position) {
            viewPager.setCurrentItem(position, true);
        }

        @Override
        public void onTabTouched() {
            touched = true;
        }
    }

    class DismissListener implements RateDialogBuilder.Builder.Listener {
    }

    /**
     * Opens the store listing named in the URI in a new task; if no activity can handle the market
     * scheme, startActivity throws and a short toast is shown instead.
     */
    private void openPlayStore(Context context){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.player.pro"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pager side of the sync: each selected page is recorded and the carousel animates to the same
     * index. That programmatic scroll ends with touched false, so scrollToItem only re-centres on
     * currentPage instead of changing the page again.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            carouselView.smoothScrollToPosition(position);
        }
    }

    /**
     * Zero selected items shows the select-tracks placeholder and puts the disabled overlay on the
     * bottom fragment; any other count is shown as a number and removes the overlay.
     */
    private void showSelectedCount(int count) {
        if (count == 0) {
            titleEdit.setText(R.string.select_tracks);
            bottomFragment.setDisabledOverlay(true);
        } else {
            bottomFragment.setDisabledOverlay(false);
            titleEdit.setText(String.valueOf(count));
        }
    }

    private void togglePlayback(){
        // Does nothing when the playback service is not running.
        if (app.isServiceRunning()) {
            app.getService().togglePlayPause();
        }
    }

    private void setupSelectAll() {
        // The edit-mode title acts as a select-all toggle: a tap flips the radio button, updates
        // the title, and broadcasts ACTION_CHECK_ALL with true when everything becomes checked and
        // false when it becomes unchecked, for whichever receivers handle that action.
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean flag = true;
                if (radioTitle.isChecked()) {
                    radioTitle.setChecked(false);
                    showSelectedCount(0);
                    flag = false;
                } else {
                    radioTitle.setChecked(true);
                    // Checking all shows selectedCount, the total last reported through SUM_ITEM,
                    // rather than a freshly computed count.
                    showSelectedCount(selectedCount);
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CHECK_ALL");
                intent.putExtra("ACTION_CHECK_ALL", flag);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Picks the song whose artwork to show. With no running service, the saved queue and
     * CURRENT_SONG_POSITION are read on the background thread; otherwise the service's current
     * song is read here on the main thread. Both paths skip the load when the album id equals
     * lastAlbumId, blur the art at scale 0.04 with radius 3, and on success hand the bitmap to
     * updateBackgroundColor on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackgroundArt(){
        if (!app.isServiceRunning()) {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float scale = 0.04f;
                    int position;

                    protected Bitmap loadBitmap(Void... params) {
                        try {
                            // Runs on a pool thread and stores the queue in the playlist field. An
                            // empty queue or a stored position past its end throws, which the
                            // catch turns into a null result and an unchanged background.
                            playlist = app.getDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                            if (lastAlbumId == playlist.get(position).albumId) {
                                return null;
                            }
                            // lastAlbumId is recorded before the artwork is decoded. If the decode
                            // fails, the same album is not retried until a different album has
                            // been shown.
                            lastAlbumId = playlist.get(position).albumId;
                            Uri albumUri = MediaUris.getAlbumArtUri(playlist.get(position).albumId);
                            // If opening or decoding the artwork fails, getBitmap throws and the
                            // catch returns null.
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumUri), scale, blurRadius);
                        } catch (Exception e){
                            e.printStackTrace();
                            return null;
                        }
                    }

                    protected void applyBitmap(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A null result means the album was unchanged or loading failed; the
                        // current background then stays as it is.
                        if (bitmap == null) {
                            return;
                        }
                        albumBitmap = bitmap;
                        updateBackgroundColor();
                    }

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        // doInBackground and onPostExecute only forward to loadBitmap and
                        // applyBitmap, so loading runs on the executor thread and applying on the
                        // main thread.
                        return loadBitmap(voids);
                    }

                    @Override
                    protected void onPostExecute(Bitmap o) {
                        applyBitmap(o);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // lastAlbumId is set here, before the task starts, so a second call for the same
            // album, even while the first decode is still running, returns early without starting
            // another task.
            currentSong = app.getService().getCurrentSong();
            if (currentSong == null || lastAlbumId == currentSong.albumId)
                return;

            lastAlbumId = currentSong.albumId;

            new AsyncTask<Void, Void, Bitmap>() {
                int blurRadius = 3;
                float scale = 0.04f;

                protected Bitmap loadBitmap(Void... params) {
                    Uri albumUri = MediaUris.getAlbumArtUri(currentSong.albumId);
                    try {
                        return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumUri), scale, blurRadius);
                    } catch (Exception e){
                        e.printStackTrace();
                        return null;
                    }
                }

                protected void applyBitmap(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap == null)
                        return;
                    albumBitmap = bitmap;
                    updateBackgroundColor();
                }

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return loadBitmap(voids);
                }

                @Override
                protected void onPostExecute(Bitmap o) {
                    applyBitmap(o);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Records only the touch-down; returning false leaves the event to the carousel so drags and
     * flings still scroll it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener(){
        carouselView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touched = true;
                }
                return false;
            }
        });
    }

    /**
     * Tab titles in display order; index 1 is the playlist title and index 7 the setting title,
     * which onClick uses as its fallback. The same array is handed to MediaQuery here and to both
     * adapters in onCreate, so all three share one order.
     */
    private String[] getMenuTitles() {
        String[] listMainTabName = new String[]{getResources().getString(R.string.favorite),
                getResources().getString(R.string.title_playlist),
                getResources().getString(R.string.title_track),
                getResources().getString(R.string.title_alb),
                getResources().getString(R.string.title_artist),
                getResources().getString(R.string.title_genres),
                getResources().getString(R.string.title_folder),
                getResources().getString(R.string.title_setting)};
        MediaQuery.setTabTitles(listMainTabName);
        return listMainTabName;
    }

    /**
     * Builds a new dialog on every call and wires each item to onClick, which dismisses it through
     * the menuDialog field. The edit item is hidden on the folder and setting pages and the
     * setting item on the setting page, judged by the fragment type of the current pager item.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(SSmusicActivity.this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);

            menuEdit = (LinearLayout) menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);
            menuEq = (LinearLayout) menuDialog.findViewById(R.id.menu_eq);
            menuEq.setOnClickListener(this);
            menuSetting = (LinearLayout) menuDialog.findViewById(R.id.menu_setting);
            menuSetting.setOnClickListener(this);
            menuFeedback = (LinearLayout) menuDialog.findViewById(R.id.menu_feedback);
            menuFeedback.setOnClickListener(this);

            menuRate = (LinearLayout) menuDialog.findViewById(R.id.menu_rate);
            menuRate.setVisibility(View.VISIBLE);
            menuRate.setOnClickListener(this);

            menuPolicy = (LinearLayout) menuDialog.findViewById(R.id.menu_policy);
            menuPolicy.setVisibility(View.VISIBLE);
            menuPolicy.setOnClickListener(this);

            menuRemoveAds = (LinearLayout) menuDialog.findViewById(R.id.menu_remove_ads);
            menuRemoveAds.setVisibility(View.VISIBLE);
            menuRemoveAds.setOnClickListener(this);

            Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

            if (fragment instanceof DirectoryFragment) {
                menuEdit.setVisibility(View.GONE);
            } else if (fragment instanceof SettingFragment) {
                menuEdit.setVisibility(View.GONE);
                menuSetting.setVisibility(View.GONE);
            }

            // Gravity is top-start when the is_right_to_left resource is true and top-end
            // otherwise; any exception while building or showing is printed and no menu appears.
            WindowManager.LayoutParams wmlp = menuDialog.getWindow().getAttributes();
            if (getResources().getBoolean(R.bool.is_right_to_left)){
                wmlp.gravity = Gravity.TOP | Gravity.START;
            } else {
                wmlp.gravity = Gravity.TOP | Gravity.END;
            }
            menuDialog.getWindow().setAttributes(wmlp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The carousel callbacks cast their holders and forward to the onItem methods; of these only
     * onScrollEnd has behaviour, through scrollToItem.
     */
    @Override
    public void onScroll(float offset, int position, int positionOffsetPixels, RecyclerView.ViewHolder current, RecyclerView.ViewHolder next) {
        onItemScrolled(offset, position, positionOffsetPixels, (MainTabAdapter.VH) current, (MainTabAdapter.VH) next);
    }

    public void onItemScrolled(float offset, int position, int positionOffsetPixels, MainTabAdapter.VH current, MainTabAdapter.VH next) {}


    @Override
    public void onScrollEnd(RecyclerView.ViewHolder holder, int adapterPosition) {
        scrollToItem((MainTabAdapter.VH) holder, adapterPosition);
    }

    public void onItemSelected(MainTabAdapter.VH holder, int position) {

    }

    /**
     * Wraps a send intent with the given recipients, subject and body in a chooser titled
     * chooserTitle; the text/email type decides which apps the chooser lists.
     */
    public void sendFeedbackEmail(String[] receiptients, String subject, String chooserTitle, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, receiptients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, chooserTitle));

    }

    @Override
    public void onScrollStart(RecyclerView.ViewHolder holder, int position) {
        onItemScrollStarted((MainTabAdapter.VH) holder, position);
    }

    public void onItemScrollStarted(MainTabAdapter.VH holder, int position) {

    }

    /**
     * Entering edit mode locks the pager, resets the select-all button to unchecked, swaps in the
     * edit title, dims the carousel to 30% opacity and shows disableTabView; leaving restores each
     * of these except the radio state. Both cases pass the current page title to the bottom
     * fragment.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            viewPager.setPagingEnabled(false);
            radioTitle.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.INVISIBLE);
            carouselView.setAlpha(0.3f);
            disableTabView.setVisibility(View.VISIBLE);
        } else {
            viewPager.setPagingEnabled(true);
            titleContainerEdit.setVisibility(View.INVISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            carouselView.setAlpha(1.0f);
            disableTabView.setVisibility(View.INVISIBLE);
        }

        // String.valueOf turns a null page title into the text "null" rather than throwing.
        String menuName = String.valueOf(viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem()));
        bottomFragment.setEditMode(editMode, menuName);

    }

    @Override
    public void onCurrentItemChanged(RecyclerView.ViewHolder holder, int position) {
        onItemSelected((MainTabAdapter.VH) holder, position);
    }

    // Follows the carousel only after a touch; otherwise snaps it back to the current page.
    public void scrollToItem(final MainTabAdapter.VH holder, int position) {

        // Example: the user flings the carousel to tab 4; touched is true, so the pager moves to
        // page 4. When the carousel scrolled because a page was selected, touched is false and it
        // is sent to currentPage, which it has already reached.
        if (touched) {
            this.touched = false;
            viewPager.setCurrentItem(position, true);
        } else {
            carouselView.smoothScrollToPosition(this.currentPage);
        }
    }

    // Alternates between the two background layers to cross-fade the new artwork.
    public void updateBackgroundColor() {
        // removeCallbacks before post drops a still-queued run of the same task, so rapid artwork
        // changes leave at most one pending run of each task.
        if (bgToggle) {
            bgToggle = false;
            handler.removeCallbacks(this.bgFadeInTask);
            handler.post(this.bgFadeInTask);
        } else {
            bgToggle = true;
            handler.removeCallbacks(this.bgFadeOutTask);
            handler.post(this.bgFadeOutTask);
        }
    }

    /**
     * Fade-in half of the cross-fade: the new artwork goes on the sub layer, which is made visible
     * and faded in over the main layer.
     */
    Runnable bgFadeInTask = new Runnable() {
        @Override
        public void run() {
            Bitmap strip;
            try {
                bgSubImage.setImageBitmap(albumBitmap);
                bgSubImage.setVisibility(View.VISIBLE);
                Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                bgSubImage.startAnimation(animFadeIn);
                // Samples a strip across the bottom tenth, starting a fifth of the way in and
                // spanning four fifths of the width; for a 100 x 50 bitmap that is x 20, y 45,
                // width 80, height 5. A bitmap under 10 pixels tall gives height 0, which
                // createBitmap rejects, so the catch samples the whole bitmap instead.
                strip = Bitmap.createBitmap(albumBitmap, albumBitmap.getWidth()/5,
                        albumBitmap.getHeight() - albumBitmap.getHeight()/10, albumBitmap.getWidth()*4/5, albumBitmap.getHeight()/10);
            } catch (Exception e) {
                strip = Bitmap.createBitmap(albumBitmap, 0, 0,
                        albumBitmap.getWidth(), albumBitmap.getHeight());
                e.printStackTrace();
            }
            // The background colour ColorArt finds in the strip becomes the bottom fragment's
            // colour scheme.
            int color = new org.michaelevans.colorart.library.ColorArt(strip).getBackgroundColor();
            bottomFragment.switchColorScheme(color);
        }
    };


    /**
     * Fade-out half: the new artwork goes on the main layer, then the sub layer, still holding the
     * previous image, fades out and is hidden when the animation ends, revealing the main layer.
     */
    Runnable bgFadeOutTask = new Runnable() {
        @Override
        public void run() {
            bgMainImage.setImageBitmap(albumBitmap);
            Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
            animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bgSubImage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Bitmap strip = null;
            try {
                bgSubImage.startAnimation(animFadeOut);
                // Same strip and whole-bitmap fallback as in bgFadeInTask.
                strip = Bitmap.createBitmap(albumBitmap, albumBitmap.getWidth()/5,
                        albumBitmap.getHeight() - albumBitmap.getHeight()/10, albumBitmap.getWidth()*4/5, albumBitmap.getHeight()/10);
            } catch (Exception e) {
                e.printStackTrace();
                strip = Bitmap.createBitmap(albumBitmap, 0, 0,
                        albumBitmap.getWidth(), albumBitmap.getHeight());
            }
            int color = new org.michaelevans.colorart.library.ColorArt(strip).getBackgroundColor();
            bottomFragment.switchColorScheme(color);
        }
    };

    /**
     * Builds the feedback dialog; OK sends the typed text by email and Cancel only dismisses it.
     * Any failure while building or showing is logged and no dialog appears.
     */
    public void showFeedbackDialog(){
        try {
            FeedbackDialogView dialogView = new FeedbackDialogView(SSmusicActivity.this);

            AlertDialog.Builder builder = new AlertDialog.Builder(SSmusicActivity.this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(dialogView);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                try {
                    CheckBox attachLog = (CheckBox) dialogView.findViewById(R.id.attach_log);
                    EditText content = (EditText) dialogView.findViewById(R.id.feedback_content);
                    // feedback_mail may hold several addresses separated by semicolons; each
                    // becomes one recipient.
                    sendFeedbackEmail(getString(R.string.feedback_mail).split(";"),
                            getString(R.string.feedback_subject),
                            getString(R.string.feedback_title),
                            content.getText().toString()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SONGLACHO_EXCEPTION", ""+e.getMessage());
        }
    }

    /**
     * Rate dialog opened from the menu; it differs from showExitDialog only in setFromMenu(true).
     */
    public void showRateDialog(){
        try {
            new RateDialogBuilder.Builder(SSmusicActivity.this).setThreshold(4.0F).setListener(new SSmusicActivity.DismissListener())
                    .setFromMenu(true).build().show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back only leaves edit mode and broadcasts ACTION_STOP_EDITMODE. This
        // activity's own receiver also gets it while started, which repeats setEditMode(false) and
        // sets the same views to the same state.
        if (editMode) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(intent);
            return;
        }
        // Unless SHOW_NEVER holds "true" in any case, every second Back press shows the exit
        // dialog instead of closing. Example: a stored count of 3 becomes 4, which is even, so the
        // dialog shows; 4 becomes 5 and the activity closes. A negative stored count is treated as
        // 0.
        if (!ShortcutStore.getValue(this, "SHOW_NEVER").equalsIgnoreCase("true")) {
            int lunchCount = ShortcutStore.getInt(this, "lunch_count");
            if (lunchCount < 0) {
                lunchCount = 0;
            }
            int lunchCount2 = lunchCount + 1;
            ShortcutStore.putInt(this, "lunch_count", lunchCount2);
            if (lunchCount2 % 2 == 0) {
                showExitDialog();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        try {
            Intent i;

            // Each menu item case dismisses menuDialog, so those cases expect showMenuDialog to
            // have run first; exceptions from any case are logged and swallowed.
            switch (view.getId()) {
                case R.id.menu_main:
                    showMenuDialog();
                    break;

                case R.id.menu_edit:
                    menuDialog.dismiss();
                    // Dispatches to the current page's fragment by type; other fragment types get
                    // no call beyond the dismissal.
                    Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (fragment instanceof PlaylistFragment) {
                        ((PlaylistFragment)fragment).refreshAdapter();
                    } else if (fragment instanceof SongFragment) {
                        ((SongFragment)fragment).refresh();
                    } else if (fragment instanceof AlbumFragment) {
                        ((AlbumFragment)fragment).refreshAdapter();
                    } else if (fragment instanceof ArtistListFragment) {
                        ((ArtistListFragment)fragment).enterEditMode();
                    } else if (fragment instanceof GenreFragment) {
                        ((GenreFragment)fragment).refresh();
                    } else if (fragment instanceof FavoriteFragment) {
                        ((FavoriteFragment)fragment).refresh();
                    }
                    break;

                case R.id.menu_eq:
                    menuDialog.dismiss();
                    i = new Intent(this, EqualizerActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    break;

                case R.id.menu_setting:
                    // Searches page titles for "SETTING"; if none matches, index 7 is used, the
                    // position of the setting title in getMenuTitles.
                    int settingTabPostion = 7;
                    for ( int index = 0; index < pagerAdapter.getCount(); index++) {
                        if (pagerAdapter.getPageTitle(index).equals("SETTING")) {
                            settingTabPostion = index;
                            break;
                        }
                    }
                    viewPager.setCurrentItem(settingTabPostion);
                    menuDialog.dismiss();
                    break;

                case R.id.menu_feedback:
                    menuDialog.dismiss();
                    showFeedbackDialog();
                    break;

                case R.id.menu_rate:
                    menuDialog.dismiss();
                    showRateDialog();
                    break;

                case R.id.menu_policy:
                    menuDialog.dismiss();
                    try {
                        Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/drive/u/0/my-drive"));
                        policyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(policyIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.menu_remove_ads:
                    menuDialog.dismiss();
                    showRemoveAdsDialog();
                    break;

                // The search button is not a menu item, so no dialog is dismissed here.
                case R.id.search_btn:
                    i = new Intent(SSmusicActivity.this, SearchActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SONGLACHO_EXCEPTION", ""+e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let the layout extend under the system bars
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        setContentView(R.layout.main_ssms_ac);

        searchButton = (ImageView)findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        menuButton = (ImageView)findViewById(R.id.menu_main);
        menuButton.setOnClickListener(this);

        titleContainer = (RelativeLayout)findViewById(R.id.title_container);
        titleContainerEdit = (RelativeLayout)findViewById(R.id.title_container_edit);
        titleEdit = (TextView) findViewById(R.id.title_edit);
        radioTitle = (RadioButton) findViewById(R.id.radio_title);
        setupSelectAll();

        disableTabView = findViewById(R.id.disable_tab_view);

        // app must be assigned before the service checks below and before any receiver, task or
        // click handler runs.
        app = (Common) getApplicationContext();
        handler = new Handler();
        // Songs come from the running service's list, or the saved queue when the service is not
        // running.
        if (app.isServiceRunning()) {
            songs = app.getService().getSongList();
        } else {
            songs = app.getDatabase().getQueue();
        }

        // getMenuTitles also passes the titles to MediaQuery before either adapter is built.
        String[] listMainTabName = getMenuTitles();
        carouselView = (DiscreteScrollView) findViewById(R.id.main_tab_trip);
        bgMainImage = (ImageView) findViewById(R.id.bg_main);
        bgSubImage = (ImageView) findViewById(R.id.bg_sub);
        bgToggle = true;

        MainTabAdapter adapter = new MainTabAdapter(listMainTabName, this, new ItemEventListener());
        carouselView.setAdapter(adapter);
        // Carousel and pager both start at LAST_PAGE_USED, default 1.
        carouselView.scrollToPosition(Preferences.getInstance().getInt(Preferences.PreferenceKey.LAST_PAGE_USED, 1));

        carouselView.setSlideOnFling(true);
        carouselView.setSlideOnFlingThreshold(900);
        carouselView.setItemTransitionTimeMillis(100);
        carouselView.setFadingEdgeLength(70);
        carouselView.setHorizontalFadingEdgeEnabled(true);
        carouselView.setOverScrollEnabled(false);
        carouselView.addScrollStateChangeListener(this);
        carouselView.addOnItemChangedListener(this);
        carouselView.setOffscreenItems(8);

        // ScaleTransformer scales the centred tab up to 1.25 and shrinks the others toward 0.65.
        carouselView.setItemTransformer(new com.yarolegovich.discretescrollview.transform.ScaleTransformer.Builder()
                .setMaxScale(1.25f)
                .setMinScale(0.65f)
                .build()
        );
        setupTouchListener();

        View bottomBar = findViewById(R.id.bottom_bar);
        RelativeLayout.LayoutParams layoutParams;
        findViewById(R.id.main_float_bg);
        // The layout draws under the navigation bar, so the bottom bar's height grows by that
        // bar's height to keep its content above it.
        int barHeight = DensityUtils.getNavigationBarHeight(this);
        layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        layoutParams.height += barHeight;
        bottomBar.setLayoutParams(layoutParams);

        viewPager = (NotScrollViewPager) findViewById(R.id.main_all_viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), listMainTabName, this);
        viewPager.setAdapter(pagerAdapter);
        // Six pages on each side of the current one are kept alive.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PreferenceKey.LAST_PAGE_USED, 1));
        // Added after the initial setCurrentItem, so that call is not reported to it.
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // Looked up by tag rather than created here; the receiver, the edit-mode methods, the fade
        // tasks and onResume all call it, so it must be attached by this point.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");

        // Counted only on a fresh start, so recreation with saved state does not add a launch.
        if (savedInstanceState == null) {
            countLaunch();
        }

        // SORRY_USER defaults to true and is cleared before the dialog is shown, so the remove-ads
        // dialog opens automatically only once.
        if (Preferences.getInstance().getBoolean(Preferences.PreferenceKey.SORRY_USER, true)) {
            Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SORRY_USER, false);
            showRemoveAdsDialog();
        }
    }

    /**
     * Every LAUNCH_SCAN_SET launches (set in ScanMusicLibrary, default 3) the artist and genre
     * tables are rebuilt from the media store, off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void countLaunch() {
        // Example with the default threshold 3: stored counts 0 and 1 become 1 and 2 and are
        // saved; a stored 2 becomes 3, which starts the rebuild and saves 0.
        int launchCount = Preferences.getInstance().getInt(Preferences.PreferenceKey.LAUNCH_COUNT, 0) + 1;
        if (launchCount >= Preferences.getInstance().getInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 3)) {
            launchCount = 0;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs on a pool thread; the activity neither waits for nor observes the
                    // result.
                    app.getDatabase().buildLibrary(getApplicationContext());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_COUNT, launchCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the page before pausing so onResume and the next onCreate reopen it.
        Preferences.getInstance().putInt(Preferences.PreferenceKey.LAST_PAGE_USED, viewPager.getCurrentItem());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PreferenceKey.LAST_PAGE_USED, 1));

        // Refreshes the bottom fragment's now-playing display on every resume, since broadcasts
        // are not received while stopped.
        bottomFragment.updateNowPlaying();

        if (!resumed) {
            resumed = true;
            loadBackgroundArt();
        } else {
            // Later resumes reload after 500 ms through a new main-thread Handler; the album-id
            // check inside loadBackgroundArt leaves the background unchanged when the album has
            // not changed.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    loadBackgroundArt();
                }
            }, 500);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");

        // Registered here and unregistered in onStop, so broadcasts sent while the activity is
        // stopped are not received; the reload in onResume picks up artwork changes made
        // meanwhile.
        registerReceiver(playbackReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(playbackReceiver);
    }

    /**
     * Exit variant of the rate dialog, shown from onBackPressed with setFromMenu(false).
     */
    public void showExitDialog(){
        try {
            new RateDialogBuilder.Builder(SSmusicActivity.this).setThreshold(4.0F).setListener(new SSmusicActivity.DismissListener())
                    .setFromMenu(false).build().show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shown automatically on first launch and from the menu. The negative button opens the store
     * listing; the positive Close button clears SORRY_USER, which onCreate has already cleared
     * before the automatic showing.
     */
    public void showRemoveAdsDialog(){
        try {
            View dialogView = View.inflate(this, R.layout.sorry_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton(R.string.down_pro, (dialog, which) -> {
                openPlayStore(SSmusicActivity.this);
                dialog.dismiss();
            });
            builder.setPositiveButton(R.string.close, (dialog, which) -> {
                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SORRY_USER, false);
                dialog.dismiss();
            });
            builder.setView(dialogView);
            builder.create();
            builder.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
