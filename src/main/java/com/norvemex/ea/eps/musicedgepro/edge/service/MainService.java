/*
 * Runs a foreground service that puts three overlay windows on screen and switches between them as
 * the user touches: a narrow swipe strip on one screen edge, a full-screen root panel holding the
 * view pager, and a full-screen background layer. onStartCommand with no action posts the
 * notification and adds the windows in the order strip, root, background. With an action it goes
 * to handleIntent, which expects those windows and the pager to exist already. Static fields keep
 * the window manager, views and layout params so a later instance can reuse them. A receiver
 * registered in onCreate handles screen-off, now-playing, theme and opacity broadcasts, and a
 * main-thread handler runs a one-second sleep countdown.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.SetTimePauseDialog;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Every window this class adds uses params from the create*Params helpers at the bottom. Overlay
 * windows of these types need the platform's draw-over-other-apps permission.
 */
public class MainService extends Service {
    /**
     * Assigned only in onStartCommand's setup path. Every method that adds or removes a window
     * needs that call to have run first.
     */
    public static WindowManager windowManager;
    /**
     * This is the full-screen panel window. It stays INVISIBLE while the strip is shown, becomes
     * visible at touch-down and is hidden again when the panel closes.
     */
    public static View rootView;
    /**
     * addBackgroundView inflates into a non-null parent, and LayoutInflater then returns that
     * parent. So this field holds the key-handling FrameLayout itself, and that layout is the view
     * added as the window.
     */
    public static View backgroundView;
    public static boolean isRunning = false;
    /**
     * handleIntent changes its gravity in place and reapplies it. A side change therefore lasts
     * until addEdgeView builds new params from the stored direction.
     */
    public static WindowManager.LayoutParams edgeParams;
    /**
     * It is static, so it outlives a service instance, and addEdgeView reuses it instead of
     * inflating it again.
     */
    public static View swipeView;
    static WindowManager.LayoutParams rootParams;
    static WindowManager.LayoutParams backgroundParams;
    /**
     * Timestamps are in milliseconds and positions in pixels. They are taken at ACTION_DOWN and
     * ACTION_UP and compared to tell a tap or a drag along the strip from a sideways swipe.
     */
    long downTime, upTime;
    float downX, upX, downY, upY;
    /**
     * Both are read from preferences that store percents, divided by 100 at each touch-down. A
     * stored 80 becomes 0.8.
     */
    float floatAlpha;
    float bgOpacity;
    /**
     * Each startForeground call uses this same id, so a later call replaces the posted
     * notification instead of adding a second one.
     */
    int notificationId = 1337;
    private Common app;
    private Handler handler;
    private Resources resources;
    /**
     * The task reschedules itself before it checks for zero, so the removeCallbacks below is what
     * ends the chain. Example: a value of 3 posted at t=0 runs at 0, 1 s and 2 s, leaving 2, 1 and
     * 0; the third run pauses playback and removes the pending callback.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            remainingTime--;
            handler.postDelayed(this, 1000);
            if (SetTimePauseDialog.timeLabel != null) {
                SetTimePauseDialog.timeLabel.setText(MediaUris.formatTime(getApplicationContext(), remainingTime));
            }
            try {
                // The countdown stops once the value reaches 0; it pauses only if a player
                // exists and is playing, and any error is logged instead of stopping the handler.
                if (remainingTime <= 0) {
                    if (app.isServiceRunning() && app.getService().isPlaying()) {
                        app.getPlaybackController().pause();
                        Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                    }
                    handler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Created in onCreate and unregistered in onDestroy or restartService.
     */
    BroadcastReceiver screenReceiver;
    /**
     * Set only when swipeView is first inflated, so it always belongs to that same static view.
     */
    public static SwipeServiceView swipeContainer;
    /**
     * Assigned only when addRootView inflates a new root view. The receiver and the blur task
     * check it for null before using it.
     */
    ServiceViewPager viewPager;
    FrameLayout backgroundLayout;
    /**
     * Holds the seconds left on the sleep timer. The SET_TIME_PAUSE command sets it, and timerTask
     * counts it down once per second.
     */
    public static int remainingTime;

    /**
     * Builds new strip params on every call. The stored SET_EDGE_POS value goes in as the y offset
     * with x set to 0, so a stored 300 places the strip 300 px below the top corner of the chosen
     * side.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addEdgeView() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        LayoutInflater li = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        int edgePos = ShortcutStore.getInt(getApplicationContext(), "SET_EDGE_POS");

        edgeParams = createEdgeParams(getApplicationContext(), 0, edgePos);
        // The swipe view is inflated only once; later calls add the same view again, bind its touch
        // listener to this service and reapply the stored edge side. If addView throws because the
        // view is still attached, the error is logged and the visibility update still runs.
        if (swipeView != null) {
            setupSwipeTouch();
            try {
                windowManager.addView(swipeView, edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            swipeView.setVisibility(View.VISIBLE);
            swipeView.animate().translationX(0).alpha(1).setDuration(30);
            if (ShortcutStore.getValue(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                swipeContainer.edgeRight.setVisibility(View.VISIBLE);
                swipeContainer.edgeLeft.setVisibility(View.GONE);
            } else {
                swipeContainer.edgeRight.setVisibility(View.GONE);
                swipeContainer.edgeLeft.setVisibility(View.VISIBLE);
            }
        } else {
            // The view is inflated with no parent because it becomes the root of its own window.
            // The container found here is kept in a static field so later calls can reuse it.
            swipeView = li.inflate(R.layout.swipe_service, null);
            swipeContainer = swipeView.findViewById(R.id.swipe_container);
            setupSwipeTouch();
            windowManager.addView(swipeView, edgeParams);
        }
    }

    /**
     * Replacing the listener on each call makes touches update this instance's fields and pager,
     * even when the strip view came from an earlier instance. Returning true consumes ACTION_DOWN,
     * so the view keeps getting the rest of the gesture, including ACTION_UP.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSwipeTouch() {
        swipeContainer.setOnTouchListener((v, event) -> {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The layers are shown at touch-down, before the gesture is known.
                        // ACTION_UP must hide them again for any gesture that does not open the
                        // panel.
                        backgroundView.setVisibility(View.VISIBLE);
                        rootView.setVisibility(View.VISIBLE);
                        rootView.setAlpha(1);
                        viewPager.onHide();
                        ServiceViewPager.floatBackground.setAlpha(0);
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        Log.d("aaa", "t1 " + downTime + "x1 = " + downX + " y1= " + downY);
                        floatAlpha = Preferences.getInstance().getFloat(Preferences.PreferenceKey.FLOAT_ALPHA) / 100.0F;
                        bgOpacity = Preferences.getInstance().getFloat(Preferences.PreferenceKey.BG_OPA) / 100.0F;
                        break;
                    case MotionEvent.ACTION_UP:
                        upTime = System.currentTimeMillis();
                        upX = event.getX();
                        upY = event.getY();
                        // A tap is under 100 ms with less than 5 px of movement on both axes, and a
                        // longer touch hides too unless it moved 5 px sideways. Example: 80 ms or
                        // 300 ms with dx 40 slides the panel in. At exactly 100 ms neither of the
                        // first two tests matches, so the panel slides in.
                        if (upTime - downTime < 100 && (Math.abs(upX - downX) < 5 && Math.abs(upY - downY) < 5)) {
                            rootView.setVisibility(View.INVISIBLE);
                            backgroundView.setVisibility(View.INVISIBLE);
                        } else if (upTime - downTime > 100 && Math.abs(upX - downX) < 5) {
                            rootView.setVisibility(View.INVISIBLE);
                            backgroundView.setVisibility(View.INVISIBLE);
                        } else {
                            // The side the panel enters from comes from the stored direction, not
                            // from the strip's current gravity.
                            if (ShortcutStore.getValue(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                                slideToPanel(true);
                            } else {
                                slideToPanel(false);
                            }

                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        });
    }

    /**
     * The strip is hidden and immersive flags are set on the root before the edge view is placed
     * off screen and animated in. The pager then dims the background behind it.
     */
    private void slideToPanel(boolean toRight) {
        swipeView.setVisibility(View.INVISIBLE);
        setFullscreenFlags();
        ServiceViewPager.edgeView.setVisibility(View.VISIBLE);
        if (!toRight) {
            slideOutToEdge();
        } else {
            slideInFromEdge();
        }
        viewPager.dimBackground();
    }

    /**
     * setX sets translationX to the target minus the layout left. Example on a 1080 px screen: a
     * view laid out at left 780 gets translationX 300. The 400 ms animation to 0 then brings it
     * back to 780 from off the right edge.
     */
    private void slideInFromEdge() {
        ServiceViewPager.edgeView.setX(getRealScreenSize(getApplicationContext()).x);
        ServiceViewPager.edgeView.animate().translationX(0).setDuration(400).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * The view starts a full screen width to the left and ends at layout left minus screen width
     * plus its own width. Example: laid out at left 780, 300 px wide on a 1080 px screen, it ends
     * at 780 − 1080 + 300 = 0, flush with the left edge.
     */
    private void slideOutToEdge() {
        ServiceViewPager.edgeView.setX(-getRealScreenSize(getApplicationContext()).x);
        ServiceViewPager.edgeView.animate().translationX(-getRealScreenSize(getApplicationContext()).x + ServiceViewPager.edgeView.getWidth()).setInterpolator(new DecelerateInterpolator()).setDuration(400);
    }

    /**
     * Creates a new layout on each call. refreshViews removes the previous background window
     * before calling this again.
     */
    private void addBackgroundView() {
        backgroundLayout = new FrameLayout(getApplicationContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Returning false marks the key as not handled, so it keeps being dispatched after
                // the dismiss starts.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    dismissRootView(getApplicationContext());
                }
                return false;
            }
        };
        backgroundLayout.setFocusableInTouchMode(true);
        backgroundParams = createBackgroundParams();
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        backgroundView = li.inflate(R.layout.service_back_ground, backgroundLayout);
        backgroundView.setVisibility(View.INVISIBLE);
        backgroundView.setFitsSystemWindows(true);
        windowManager.addView(backgroundView, backgroundParams);
    }

    /**
     * A root view still attached to a window is kept as it is, along with the current params and
     * pager. A detached one is dropped, and a new one is inflated and added hidden with
     * full-screen params.
     */
    private void addRootView() {
        if (rootView != null) {
            if (rootView.isAttachedToWindow()) {
                return;
            } else {
                rootView = null;
            }
        }
        rootParams = createRootParams();
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        rootView = li.inflate(R.layout.service_root, null);
        viewPager = rootView.findViewById(R.id.sv_viewpager);
        rootView.setFitsSystemWindows(true);
        rootView.setVisibility(View.INVISIBLE);
        windowManager.addView(rootView, rootParams);
    }

    /**
     * getRealSize includes the system bar areas, unlike getMetrics. The slide animations use its x
     * as the distance that puts the edge view fully off screen.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Rebuilds the overlay windows on configuration changes such as rotation, so they lay out
     * again for the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshViews();
    }

    /**
     * When the strip is showing, only root and background are rebuilt. When the panel is open, all
     * three windows are rebuilt, which leaves the strip visible and the root hidden, so the panel
     * closes. An exception at any step calls restartService. The blurred wallpaper is reloaded
     * unless the stored norvemex_prover value is "true".
     */
    private void refreshViews() {
        try {
            if (swipeView.getVisibility() == View.VISIBLE) {
                // The removal must come first. addRootView keeps a root view that is still
                // attached, and would otherwise inflate nothing for the new configuration.
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(backgroundView);
                addRootView();
            } else {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(swipeView);
                windowManager.removeViewImmediate(backgroundView);
                addEdgeView();
                swipeView.setVisibility(View.VISIBLE);
                addRootView();
                rootView.setVisibility(View.INVISIBLE);
            }
            addBackgroundView();
        } catch (Exception e) {
            e.printStackTrace();
            restartService();
        }
        if (!ShortcutStore.getValue(getApplicationContext(), "norvemex_prover").equalsIgnoreCase("true")) {
            new WallpaperBlurTask().execute();
        }
    }

    /**
     * Loads the wallpaper on a background thread and sets the result on the pager's background
     * image on the main thread. A new task starts on each refresh and on each screen-off.
     */
    class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {

        private float downsampleScale = 0.02f;
        private int blurRadius = 3;


        /**
         * If there is no bitmap, or the blur returns null, the method returns the unblurred
         * wallpaper drawable. It returns null when there is no wallpaper drawable. Any Throwable,
         * such as a ClassCastException for a non-bitmap wallpaper or an OutOfMemoryError, also
         * gives null.
         */
        private Drawable loadBlurredWallpaper() {
            try {
                WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
                Drawable result = wm.getDrawable();
                if (result == null) {
                    return result;
                }
                Bitmap bitmap = ((BitmapDrawable) result).getBitmap();
                if (bitmap == null) {
                    return result;
                }
                bitmap = BitmapBlur.blur(bitmap, downsampleScale, blurRadius);
                if (bitmap == null) {
                    return result;
                }

                return new BitmapDrawable(resources, bitmap);
            } catch (Throwable e) {
                return null;
            }
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            return loadBlurredWallpaper();
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            // A null result, or a missing pager or image view, leaves the previous background in
            // place.
            if (drawable != null) {
                if (ServiceViewPager.backgroundImage != null && viewPager != null)
                    ServiceViewPager.backgroundImage.setImageDrawable(drawable);
            }

        }
    }

    /**
     * Returning null means clients cannot bind. The service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MainService", "onBind");
        return null;
    }


    /**
     * Casting the application context to Common requires the app's manifest to declare Common as
     * its application class; otherwise the cast throws ClassCastException.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainService", "onCreate");
        screenReceiver = new ScreenEventReceiver();
        app = (Common) getApplicationContext();
        // The handler is created on the main thread here, so timerTask runs on the main thread and
        // may touch views.
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("CUSTOM_ACTION_CHANGE_THEME");
        filter.addAction("CUSTOM_ACTION_CHANGE_OPACITY");
        filter.addAction("NOTI_SERVICE");
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // With RECEIVER_NOT_EXPORTED on API 33 and later, other apps' broadcasts do not reach this
        // receiver, while system broadcasts such as screen-off still do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else
        registerReceiver(screenReceiver, filter);
    }

    /**
     * The three removals and the foreground stop share one try, so an exception from one skips the
     * rest. The receiver is unregistered in a separate try and runs regardless.
     */
    @Override
    public void onDestroy() {
        Log.d("MainService", "onDestroy");
        try {
            windowManager.removeViewImmediate(swipeView);
            windowManager.removeViewImmediate(rootView);
            windowManager.removeViewImmediate(backgroundView);
            stopForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * An intent with an action is a command to a service that is already set up, and returns
     * START_NOT_STICKY with no window work. A null intent, which START_STICKY gives when the
     * system recreates the service, or an intent with no action runs the full setup. The setup
     * stores SERVICE_ON and NOTI_SERVICE as "true" and broadcasts a settings UI refresh.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MainService", "onStartCommand");
        try {
            if (null != intent && null != intent.getAction()) {
                handleIntent(intent);
                return START_NOT_STICKY;
            }
            // The notification is posted before any window is added, so the service is already in
            // the foreground if a later step throws into the catch below.
            startForegroundNotification();
            windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            addEdgeView();
            addRootView();
            addBackgroundView();
            ShortcutStore.putString(getApplicationContext(), "SERVICE_ON", "true");
            ShortcutStore.putString(getApplicationContext(), "NOTI_SERVICE", "true");
            getApplicationContext().sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Service.START_STICKY;
    }

    /**
     * Actions are compared case-insensitively. The side commands update the pager, the visible
     * edge and the strip's gravity in the shared edgeParams, but they do not write
     * SET_EDGE_DIRECTION, so code that reads the stored direction still sees the old side.
     * Exceptions are logged, for example a null viewPager when setup has not run.
     */
    private void handleIntent(Intent intent) {
        try {
            if (intent.getAction().equalsIgnoreCase("ACTION_RIGHT")) {
                viewPager.onSideChanged(true);
                swipeContainer.edgeLeft.setVisibility(View.GONE);
                swipeContainer.edgeRight.setVisibility(View.VISIBLE);
                edgeParams.gravity = Gravity.TOP | Gravity.END;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_LEFT")) {
                viewPager.onSideChanged(false);
                swipeContainer.edgeLeft.setVisibility(View.VISIBLE);
                swipeContainer.edgeRight.setVisibility(View.GONE);
                edgeParams.gravity = Gravity.TOP | Gravity.START;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("UP_DATE_SV_UI")) {
                viewPager.updateModeIcons();

            } else if (intent.getAction().equalsIgnoreCase("NOTI_SERVICE")) {
                startForegroundNotification();

            } else if (intent.getAction().equalsIgnoreCase("OPEN_ACTIVITY")) {
                viewPager.launchMusicActivity();
            } else if (intent.getAction().equalsIgnoreCase("UI_SWIPE")) {

            } else if (intent.getAction().equalsIgnoreCase("UPDATE_FAVORITE_UI")) {
                boolean isLove = intent.getBooleanExtra("is_love", false);
                viewPager.setFavorite(isLove);
            } else if (intent.getAction().equalsIgnoreCase("SET_TIME_PAUSE")) {
                // The value is in seconds and -1 cancels. A missing extra defaults to 1, which
                // starts a countdown that reaches 0 and ends on its first run. A value of 0 or
                // less also ends on the first run.
                remainingTime = intent.getIntExtra("INTENT_SET_TIME", 1);
                if (remainingTime != -1) {
                    // drop a countdown that is still running before starting a new one
                    handler.removeCallbacks(timerTask);
                    handler.post(timerTask);
                } else {
                    handler.removeCallbacks(timerTask);
                }
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST_DATA")) {
                viewPager.refresh();
            } else if (intent.getAction().equalsIgnoreCase("HIDE_LOCK")) {
                // This removes the window added by showLockScreen. If that window is not attached,
                // removeView throws and the catch below logs it.
                backgroundView.setVisibility(View.GONE);
                windowManager.removeView(lockScreenContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopForegroundNotification() {
        // Passing true also removes the posted notification.
        stopForeground(true);
    }

    /**
     * Tapping the notification opens SSmusicActivity. The stop button in the expanded layout sends
     * "stop_service" to NotificationIntentService. Both pending intents set FLAG_IMMUTABLE, which
     * the platform requires on recent versions.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, SSmusicActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_expain);
        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.notification);

        Intent stopIntent = new Intent(this, NotificationIntentService.class);
        stopIntent.setAction("stop_service");
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        expandedView.setOnClickPendingIntent(R.id.stop_button, pStopIntent);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(getApplicationContext(), "notify-channel")
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker("Doing some work...")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCustomContentView(smallView)
                    .setCustomBigContentView(expandedView)
                    .setContentIntent(pendingIntent)
                    .build();

            // On API 26 and later a notification needs an existing channel, so the channel is
            // created before startForeground. Creating it again with the same id does not add a
            // second one.
            channel = new NotificationChannel("notify-channel", "test-channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("ahihi");
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            startForeground(notificationId, notification);
        } else {
            notification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker("Doing some work...")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCustomContentView(smallView)
                    .setCustomBigContentView(expandedView)
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(notificationId, notification);
        }

    }


    /**
     * Acts only while the panel is open. Unlike dismissRootView it hides the panel at once, with
     * no fade. It then shows the strip, returns the pager to page 0 and moves the edge view a full
     * screen width toward the stored side.
     */
    public void restoreEdge(Context context) {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.GONE);
            ServiceViewPager.backgroundImage.setAlpha(0);
            viewPager.onHide();
            ServiceViewPager.viewPager.setCurrentItem(0);
            swipeView.setVisibility(View.VISIBLE);
            swipeView.animate().translationX(0).alpha(1).setDuration(30);
            if (ShortcutStore.getValue(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                ServiceViewPager.edgeView.animate().translationX(getRealScreenSize(context).x);
            } else {

                ServiceViewPager.edgeView.animate().translationX(-getRealScreenSize(context).x);

            }
        }
    }

    /**
     * Applied to the root each time the panel opens. Sticky immersive mode on API 19 and later
     * hides the system bars again after the user swipes them in.
     */
    public void setFullscreenFlags() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * The root fades out over 500 ms. The reset is posted for 510 ms so it runs after the fade
     * ends, and alpha is set back to 1 so the next opening is not transparent. The new Handler
     * uses the caller's looper, and the delayed work runs outside the synchronized lock.
     */
    synchronized void dismissRootView(final Context context) {

        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.animate().alpha(0).setDuration(500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeView.setAlpha(0);
                    swipeView.setVisibility(View.VISIBLE);
                    swipeView.animate().translationX(0).alpha(1).setDuration(400);
                    rootView.setVisibility(View.INVISIBLE);
                    rootView.setAlpha(1);
                    backgroundView.setVisibility(View.GONE);
                    ServiceViewPager.backgroundImage.setAlpha(0);
                    ServiceViewPager.viewPager.setCurrentItem(0);
                    if (ShortcutStore.getValue(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                        ServiceViewPager.edgeView.animate().translationX(getRealScreenSize(context).x);
                    } else {
                        ServiceViewPager.edgeView.animate().translationX(-getRealScreenSize(context).x);
                    }
                }
            }, 510);
        }
    }

    /**
     * The lock-screen view is inflated once and kept in instance fields. Later calls add the same
     * view again and reset and refresh its content. It must have been removed, as HIDE_LOCK does,
     * before it is added again; otherwise addView throws into the receiver's catch.
     */
    private void showLockScreen() {
        if (lockScreenContainer != null) {
            windowManager.addView(lockScreenContainer, createLockScreenParams());
            lockScreenView.reset();
            lockScreenView.refresh();
        } else {
            lockScreenContainer = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_lockscreen, null);
            lockScreenView = lockScreenContainer.findViewById(R.id.lock_view);
            windowManager.addView(lockScreenContainer, createLockScreenParams());
        }
    }

    /**
     * Acts only on API 26 and later when the stored NOTI_SERVICE value is "false". It then removes
     * the three windows and the receiver, and sets a one-shot alarm that starts this service 2000
     * ms later on the elapsed-realtime clock, waking the device if needed. The restart intent has
     * no action, so onStartCommand runs the full setup. isRunning becomes false in every case.
     */
    private void restartService() {
        try {
            Log.d("MainService", "restartService");
            isRunning = false;
            boolean isNotiOff = ShortcutStore.getValue(getApplicationContext(), "NOTI_SERVICE").equalsIgnoreCase("false");
            if (isNotiOff && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    windowManager.removeViewImmediate(rootView);
                    windowManager.removeViewImmediate(swipeView);
                    windowManager.removeViewImmediate(backgroundView);
                    unregisterReceiver(screenReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent restartIntent = new Intent(getApplicationContext(), MainService.class);
                PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, restartPendingIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Called when the user removes the app's task, which can lead to a scheduled restart through
     * restartService.
     */
    @Override
    @SuppressLint("ShowToast")
    public void onTaskRemoved(Intent rootIntent) {
        restartService();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Does nothing until the pager exists. The play-pause extra is checked before the action, so
     * any intent carrying it counts as a play-state update whatever its action. On screen-off the
     * panel closes, the background and lock window appear when SHOW_ON_LOCK is set, and the
     * wallpaper blur reloads.
     */
    class ScreenEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (viewPager != null) {
                    String action = intent.getAction();
                    if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")) {
                        // The play state is read straight from the player. When no player service
                        // is running, nothing is updated.
                        if (app.isServiceRunning()) {
                            if (app.getService().getMediaPlayer().isPlaying()) {
                                viewPager.updateSong(true, null);
                            } else {
                                viewPager.updateSong(false, null);
                            }
                        }

                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        restoreEdge(getApplicationContext());
                        boolean isLockscreenOn = Preferences.getInstance().getBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false);
                        if (isLockscreenOn) {
                            backgroundView.setVisibility(View.VISIBLE);
                            showLockScreen();
                        }
                        if (!ShortcutStore.getValue(getApplicationContext(), "norvemex_prover").equalsIgnoreCase("true")) {
                            new WallpaperBlurTask().execute();
                        }
                    } else if (intent.hasExtra("JUST_UPDATE_UI") || intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                        // update info
                        loadNowPlayingInfo();
                        viewPager.loadBackground();
                    } else if (intent.getAction().equals("CUSTOM_ACTION_CHANGE_THEME")) {
                        String newTheme = intent.getStringExtra("new_theme");
                        viewPager.setTitle(newTheme);
                    } else if ("NOTI_SERVICE".equalsIgnoreCase(action)) {
                        stopForegroundNotification();
                    } else if ("CUSTOM_ACTION_CHANGE_OPACITY".equalsIgnoreCase(action)) {
                        // A missing extra gives 90.
                        int opacity = intent.getIntExtra("new_opa", 90);
                        viewPager.setOpacity(opacity);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Loads the now playing song's title, artist, album art and favorite state
     * and shows them on the edge panel and the lock screen.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadNowPlayingInfo() {
        // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            boolean isPlaying;
            String songTitle = "", songArtist = "";
            String artUri;
            boolean isFavorite;
            ArrayList<Song> playlist;
            int songPosition;

            @Override
            protected Void doInBackground(Void... args) {
                if (app.isServiceRunning() && app.getService().getMediaPlayer().isPlaying()) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
                // When the player service is running, the playlist and index come from it.
                // Otherwise they come from the stored queue and the saved CURRENT_SONG_POSITION,
                // which defaults to 0.
                if (app.isServiceRunning()) {
                    playlist = app.getService().getSongList();
                    songPosition = app.getService().getCurrentSongIndex();
                } else {
                    playlist = app.getDatabase().getQueue();
                    songPosition = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                }
                try {
                    // An index outside the playlist throws here and leaves every default in place.
                    // The favorite flag is looked up from the player's current song, not from the
                    // playlist entry.
                    artUri = MediaUris.getAlbumArtUri(playlist.get(songPosition).albumId).toString();
                    AudioFile f = AudioFileIO.read(new File(playlist.get(songPosition).path));
                    // getTagOrCreateAndSetDefault supplies an empty tag for a file that has none,
                    // so getFirst returns an empty title and the fallback below applies.
                    Tag tag = f.getTagOrCreateAndSetDefault();
                    songTitle = tag.getFirst(FieldKey.TITLE);
                    songArtist = tag.getFirst(FieldKey.ARTIST);
                    // An empty tag title falls back to the player's current song fields. Any
                    // failure leaves the defaults: empty title and artist, null artUri and false
                    // favorite.
                    if (songTitle.equalsIgnoreCase("")) {
                        songTitle = app.getService().getCurrentSong().title;
                        songArtist = app.getService().getCurrentSong().artist;
                    }
                    isFavorite = app.getDatabase().isFavorite(app.getService().getCurrentSong().id);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // With the defaults the label reads " - ". lockScreenView is null until
                    // showLockScreen first runs; the exception that causes here is caught after
                    // the pager has been updated.
                    viewPager.updateSongState(isPlaying, songTitle + " - " + songArtist, isFavorite);
                    viewPager.loadAlbumArt(artUri);
                    lockScreenView.updateContent(artUri, isPlaying, songTitle, songArtist, isFavorite);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Both are reassigned on API 26 and later each time the notification is started.
     */
    NotificationChannel channel;
    NotificationManager notificationManager;

    ///////////////////////////////////////////////////////////////////
    // ABOUT PARAMS
    ///////////////////////////////////////////////////////////////////
    public static WindowManager.LayoutParams createEdgeParams(Context context, int x, int y) {
        // Width and height are stored dp values converted by DensityUtils.dpToPx, and x and y are
        // raw pixel offsets from the gravity corner. FLAG_NOT_FOCUSABLE keeps key input from this
        // window and lets touches outside the strip reach the windows behind.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = DensityUtils.dpToPx(context, ShortcutStore.getInt(context, "SET_EDGE_HEIGHT"));
        params.width = DensityUtils.dpToPx(context, ShortcutStore.getInt(context, "SET_EDGE_WIDTH"));
        // TYPE_APPLICATION_OVERLAY is the overlay type apps must use on API 26 and later; older
        // versions use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.y = y;
        params.x = x;
        if (ShortcutStore.getValue(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            // With END gravity, x is measured from the right edge, so x 0 puts the strip flush
            // right.
            params.gravity = Gravity.TOP | Gravity.END;
        } else {
            params.gravity = Gravity.TOP | Gravity.START;
        }
        return params;
    }

    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams createBackgroundParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // FLAG_NOT_TOUCHABLE passes every touch to the windows below, so this layer only draws.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // On API 26 and later, apps cannot use the older system window types, so the type set
        // above is replaced here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        // These flags hide the status and navigation bars while this window is visible, and sticky
        // immersive mode hides them again after a swipe.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        return params;
    }

    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams createRootParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Unlike the background window this one takes touches. FLAG_NOT_TOUCH_MODAL sends touches
        // outside its bounds to the windows behind it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * Both are created on the first call to showLockScreen and reused after that.
     */
    View lockScreenContainer;
    LockScreenView lockScreenView;
    private WindowManager.LayoutParams createLockScreenParams() {
        // Unlike the other params, the flags start from zero and leave out FLAG_NOT_FOCUSABLE, so
        // this window can take focus and key input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }
}
