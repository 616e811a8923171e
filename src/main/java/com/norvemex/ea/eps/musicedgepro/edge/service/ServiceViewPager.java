/*
 * Hosts a two-page ViewPager: the first page (position 0) holds a MusicEdgeView over two
 * background layers, and the second holds a MusicMainView. The inner adapter builds pages on
 * demand through setupPage1 and setupPage2, so edgeView, musicMainView and the background views
 * stay null until their page is instantiated. Most update methods here just forward to those two
 * views. loadBackground loads the current song's album art off the main thread, blurs it and gives
 * the same bitmap to both pages. edgeView, viewPager, backgroundImage and floatBackground are
 * static, so the most recently built instance or first page overwrites them for every caller.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;

public class ServiceViewPager extends RelativeLayout {

    public static MusicEdgeView edgeView;
    public static ViewPager viewPager;
    View page1View;
    View page2View;
    public static ImageView backgroundImage;
    public static View floatBackground;
    PagerScrollListener pageChangeListener;
    MusicMainView musicMainView;
    Common app;
    public ServiceViewPager(Context context) {
        super(context);
        this.context = context;
        setupViewPager(context);
    }

    public ServiceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViewPager(context);
    }

    public ServiceViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupViewPager(context);
    }

    Context context;

    private void setupViewPager(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added, so the ViewPager gets this RelativeLayout's
        // default layout params, not the layout_ attributes in its XML.
        viewPager = (ViewPager) inflater.inflate(R.layout.service_viewpager, null);
        addView(viewPager);
        viewPager.setAdapter(null);
        pageChangeListener = new PagerScrollListener();

        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        ServicePagerAdapter pagerAdapter = new ServicePagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        // ViewPager raises any limit below 1 to its default of 1, so with only two pages both stay
        // instantiated and the fields they assign stay set.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0,true);


    }
    TextView guideText ;
    private void setupPage1(RelativeLayout containView) {

        // View.inflate with a root attaches the layout to containView and returns containView
        // itself, so page1View is the adapter's RelativeLayout; this is why instantiateItem can
        // add and return page1View and isViewFromObject can cast it.
        page1View = inflate(getContext(), R.layout.service_root_view1, containView);
        guideText = (TextView) page1View.findViewById(R.id.user_guild_1);
        app = (Common) getContext().getApplicationContext();

        handler = new Handler();
        // The guide text is shown only the first time
        if (!ShortcutStore.getValue(getContext(), "FIST_TIME_SERVICE_1").equalsIgnoreCase("false")) {
            guideText.setVisibility(VISIBLE);

            // The flag is written as soon as the guide is shown, so any later build of this page,
            // even in the same session, takes the else branch.
            ShortcutStore.putString(getContext(),"FIST_TIME_SERVICE_1","false");
        } else {
            guideText.setVisibility(GONE);

        }
        // The tap closes the panel on timers: the root views are hidden at 500 ms, and the swipe
        // view becomes visible at 800 ms and fades in until 1300 ms; floatBackground fades back to
        // 0 to undo dimBackground.
        page1View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                MainService.swipeView.setAlpha(0);
                MainService.swipeView.animate().alpha(1).setDuration(500).setStartDelay(800);
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    MainService.swipeView.setVisibility(VISIBLE);
                },800);
                Handler handler1 = new Handler();
                handler1.postDelayed(()->{
                    MainService.rootView.setVisibility(GONE);
                    MainService.backgroundView.setVisibility(GONE);
                    MainService.rootView.setAlpha(0);
                },500);
                // Any direction other than "right" (case-insensitive) slides left; the right slide
                // moves by the edge view's own width, while the left slide moves by the full real
                // screen width.
                if (ShortcutStore.getValue(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                    edgeView.animate().translationX(edgeView.getWidth()).setInterpolator(new DecelerateInterpolator()).setDuration(400);

                } else {
                    edgeView.animate().translationX(-MainService.getRealScreenSize(getContext()).x).setInterpolator(new DecelerateInterpolator()).setDuration(400);
                }
                floatBackground.animate().alpha(0).setDuration(500);
                guideText.setVisibility(GONE);

            }
        });
        // Both background layers start fully transparent; dimBackground later raises
        // floatBackground to 0.6.
        backgroundImage = (ImageView) page1View.findViewById(R.id.backgroud_service);
        backgroundImage.setAlpha(0);
        floatBackground = page1View.findViewById(R.id.float_backgroud_service);
        floatBackground.setAlpha(0);
        edgeView = (MusicEdgeView) page1View.findViewById(R.id.music_service_view);
        edgeView.setVisibility(INVISIBLE);
        edgeView.setX(-edgeView.getWidth());
        // Calling this here ties the first art load to building the first page; later calls skip
        // work until the album id changes.
        loadBackground();
    }

    private void setupPage2(RelativeLayout containerView) {

        page2View = inflate(getContext(), R.layout.service_root_view2, containerView);

        musicMainView = (MusicMainView) page2View.findViewById(R.id.page2);
        // An empty listener still makes the view clickable, so taps on the second page are
        // consumed there.
        musicMainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }


    /**
     * The methods that forward to both views need both pages built; before that, edgeView or
     * musicMainView is still null.
     */
    public void updateModeIcons() {
        edgeView.updateModeIcons();
        musicMainView.updateModeIcons();
    }


    /**
     * Only the edge view takes the opacity; the second page is unaffected.
     */
    public void setOpacity(int percent) {
        edgeView.setOpacity(percent);
    }

    public void setTitle(String title) {
        edgeView.setTitle(title);
    }

    public void onSideChanged(boolean toRight) {
        // Nothing to redraw for a side change: the panel reads SET_EDGE_DIRECTION when it opens.
    }

    /**
     * Also restarts musicMainView's progress updates, which the scroll listener otherwise starts
     * only while dragging.
     */
    public void updateSong(boolean playing, String title){
        edgeView.updateSong(playing,title);
        musicMainView.setPlayingState(playing,title);
        musicMainView.updateProgress();
    }

    public void updateSongState(boolean playing, String title, Boolean favorite){
        edgeView.updateSongState(playing,title,favorite);
        musicMainView.updateNowPlaying(playing,title,favorite);
    }


    public void refresh(){
        musicMainView.refreshTabs();
    }
    public void loadAlbumArt(String imageUri) {
        edgeView.loadAlbumArt(imageUri);
        musicMainView.loadAlbumArt(imageUri);
    }

    public void setFavorite(boolean favorite) {
        edgeView.setFavorite(favorite);
        musicMainView.setFavoriteIcon(favorite);
    }

    public void onHide() {

    }

    /**
     * Runs the same close sequence as the first-page tap, with three differences: the edge view
     * slides by the full screen width in either direction over 500 ms, backgroundImage fades
     * instead of floatBackground, and the activity starts at 600 ms, after the root views are
     * hidden at 500 ms.
     */
    public void launchMusicActivity() {
        MainService.swipeView.setAlpha(0);
        MainService.swipeView.animate().alpha(1).setDuration(500).setStartDelay(800);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            MainService.swipeView.setVisibility(VISIBLE);
        },800);
        Handler handler1 = new Handler();
        handler1.postDelayed(()->{
            MainService.rootView.setVisibility(GONE);
            MainService.backgroundView.setVisibility(GONE);
            MainService.rootView.setAlpha(0);
        },500);
        int xTrans;
        if (ShortcutStore.getValue(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            xTrans = MainService.getRealScreenSize(getContext()).x;
            edgeView.animate().translationX(xTrans).setDuration(500);
        } else {
            xTrans = -MainService.getRealScreenSize(getContext()).x;
            edgeView.animate().translationX(xTrans).setDuration(500);
        }
        backgroundImage.animate().alpha(0).setDuration(500);
        Intent i = new Intent(getContext(), SSmusicActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Handler handler2 = new Handler();
        handler2.postDelayed(() -> getContext().startActivity(i),600);

    }

    /**
     * Fades the floating layer up to 60% over 800 ms; the first-page tap fades it back to 0.
     */
    public void dimBackground() {
        floatBackground.animate().alpha(0.6f).setDuration(800);
    }

    Handler handler;
    private boolean enabled = true;
    private boolean pendingLoad = true;
    private Bitmap background;
    private long lastAlbumId;
    private Song currentSong;
    private ArrayList<Song> playlist;

    /**
     * The song source depends on whether the app's service is running: if not, the saved queue and
     * the CURRENT_SONG_POSITION preference are read on the worker thread; if it is, the service's
     * current song is read at once on the calling thread. Both paths pass the art to
     * BitmapBlur.blur with scale 0.04 and radius 3 and give the result, which may be null, to both
     * pages.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadBackground() {

        if (!app.isServiceRunning()) {
            try {
                AsyncTask<Void, Void, Bitmap> backgroundLoader = new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float scale = 0.04f;
                    // changed tells onPostExecute to leave both backgrounds untouched when the
                    // album is unchanged; after a failed load it is still true, so the null result
                    // replaces them.
                    boolean changed = true;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {


                            // An empty queue or a position past its end throws inside the try, so
                            // null is returned with changed still true, and both pages get a null
                            // background.
                            playlist = app.getDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);

                            // Keyed on albumId, so songs from the same album reuse the current
                            // background. lastAlbumId starts at 0, so an albumId of 0 counts as
                            // already shown. It is updated before the art loads, so a failed load
                            // is not retried for that album.
                            if (lastAlbumId != playlist.get(position).albumId) {
                                lastAlbumId = playlist.get(position).albumId;
                            } else {
                                changed = false;
                                return null;
                            }

                            Uri selectedImage = MediaUris.getAlbumArtUri(playlist.get(position).albumId);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImage);

                            return BitmapBlur.blur(bitmap, scale, blurRadius);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bg) {
                        super.onPostExecute(bg);

                        if (changed) {
                            background = bg;
                            edgeView.setBgEdge(background);
                            musicMainView.setBgPage2(background);
                        }
                    }
                };
                // THREAD_POOL_EXECUTOR runs this load in parallel instead of queuing it behind
                // other AsyncTasks on the default serial executor.
                backgroundLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            currentSong = app.getService().getCurrentSong();

            // Returns at once when there is no current song or its album matches the last one
            // loaded; lastAlbumId is set before the art loads, so a failed load is not retried for
            // that album.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;
            }
            else
            {
                return;
            }
            AsyncTask<Void, Void, Bitmap> backgroundLoader = new AsyncTask<Void, Void, Bitmap>() {


                int blurRadius = 3;
                float scale = 0.04f;
                // The album id is captured when the task is created, so the worker loads this
                // album even if currentSong changes before the task runs.
                long albumId = currentSong.albumId;

                @Override
                protected Bitmap doInBackground(Void... params) {

                    Uri selectedImage = MediaUris.getAlbumArtUri(albumId);
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImage);
                        return BitmapBlur.blur(bitmap, scale, blurRadius);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bg) {
                    super.onPostExecute(bg);
                    try {
                        // Unlike the other branch, the result is applied even when null, which
                        // replaces any earlier background.
                        background = bg;
                        edgeView.setBgEdge(background);
                        musicMainView.setBgPage2(background);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            backgroundLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Each page is built by inflating a service_pager RelativeLayout and passing it to setupPage1
     * for position 0 or to setupPage2 for any other position; both fill it and assign the shared
     * fields.
     */
    class ServicePagerAdapter extends PagerAdapter {
        Context context;

        public ServicePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the same RelativeLayout
            // it adds to the container.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.service_pager, container, false);
            if (position == 0) {
                setupPage1(layout);
                container.addView(page1View);
                return page1View;
            } else {
                setupPage2(layout);
                container.addView(page2View);
                return page2View;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The removed page's views stay referenced by the fields until the page is built
            // again, which reassigns them.
            container.removeView((RelativeLayout) object);
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_UNCHANGED means notifyDataSetChanged never rebuilds the two pages; refresh
            // goes through musicMainView instead.
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    class PagerScrollListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            Log.d("", "");
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d("", "");
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The else branch runs for both settling and idle, so hideDialogs and
            // updateVisualizer can run twice per swipe.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                musicMainView.updateProgress();
                musicMainView.updateVisualizer();
                // Starting any drag also hides the first-run guide.
                guideText.setVisibility(GONE);
            } else {
                musicMainView.hideDialogs();
                musicMainView.updateVisualizer();
            }
        }
    }

    /**
     * Fades the pages: the outgoing page is held in place while it fades, and the incoming page
     * slides in as usual.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            final float pageWidth = page.getWidth();

            // position is the page's offset from the centre in page widths: below -1 it is fully
            // off to the left, and above 1 fully off to the right.
            if (position < -1) {
                page.setAlpha(0);
            } else if (position <= 0) {
                // Page leaving to the left stays in place and fades out
                page.setAlpha(1 + position);
                page.setTranslationX(pageWidth * -position);
            } else if (position <= 1) {
                // The incoming page's alpha is 1.6 minus position: 0.6 at the right edge (position
                // 1), 1 at position 0.6, and above 1 nearer the centre.
                page.setAlpha(1 + (-(position - 0.6f)));
                page.setTranslationX(0);
            } else {
                page.setAlpha(0);
            }
        }
    }

}
