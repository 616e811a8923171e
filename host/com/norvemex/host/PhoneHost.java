package com.norvemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.api.RetrofitProvider;
import com.norvemex.ea.eps.musicedgepro.broadcastReceivers.HeadsetNotificationBroadcast;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.host.media.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The phone's part when the app runs under Robolectric: the media store (filled from a folder of
 * audio files, which is also the phone's storage), MediaPlayer's knowledge of those files, a
 * microphone, starting the activities and services the app asks for, the user's answers to its
 * permission requests, the touches a phone delivers, what the screen and the windows over other
 * apps show, toasts and the notification shade. Used by the start command (AppHost) and by the tests.
 */
public class PhoneHost {

    /** The system screens that ask the user for a grant, answered by allow and deny. */
    private static final List<String> SYSTEM_SCREENS = List.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_MANAGE_WRITE_SETTINGS, Intent.ACTION_OPEN_DOCUMENT_TREE);

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreStandIn mediaStore;
    private final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app asked other apps to show (share, mail, web pages), newest last. */
    public final ArrayList<Intent> otherApps = new ArrayList<>();
    /** What the phone showed besides the screen since news() was last called. */
    private final ArrayList<String> news = new ArrayList<>();
    /** The permission requests seen, so each is told once. */
    private final Set<Object> seenRequests = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The request the user has not answered yet: a PermissionsRequest or a system screen's Intent. */
    private Object asked;
    private Activity askedBy;
    private int toastsSeen;
    /** While the shade is open: each notification line's action titles and what a tap on them sends. */
    private Map<String, Runnable> shade;

    @SuppressWarnings("unchecked")
    public PhoneHost(File musicFolder) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone starts the app in a new process: no settings, database or web client object, nor
        // a media button press, is left from an app of an earlier test.
        try {
            for (Field instance : new Field[]{Preferences.class.getDeclaredField("instance"),
                    DatabaseHelper.class.getDeclaredField("instance"), RetrofitProvider.class.getDeclaredField("client")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field lastPress = HeadsetNotificationBroadcast.class.getDeclaredField("lastPressTime");
            lastPress.setAccessible(true);
            lastPress.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A phone creates the app's content providers when the app starts.
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                        .create(provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        if (musicFolder != null) {
            ShadowEnvironment.setExternalStorageDirectory(musicFolder.getAbsoluteFile().toPath());
            mediaStore.scan(musicFolder);
        }
        for (Map.Entry<String, Long> song : mediaStore.durations().entrySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()),
                    new ShadowMediaPlayer.MediaInfo(song.getValue().intValue(), 0));
        }
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity it covers is paused, and resumed when it is on top again.
            if (top() != null && !top().isFinishing()) {
                activities.get(activities.size() - 1).pause();
            }
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return top();
    }

    /**
     * Hands a result to the activity that started the intent, if it started it for a result: a
     * finished activity's, or a system screen's once the user has answered it.
     */
    private static void answer(Activity caller, Intent started, int resultCode, Intent data) {
        try {
            shadowOf(caller).receiveResult(started, resultCode, data);
        } catch (RuntimeException notStartedForResult) {
            // started without asking for a result
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs what is waiting: the main looper, the activities and services the app started, and
     * the end of finished activities and stopped services, until nothing changes.
     */
    @SuppressWarnings("unchecked")
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                ComponentName name = service.getComponent();
                if (name == null || !name.getPackageName().equals(app.getPackageName())) {
                    continue;
                }
                ServiceController<? extends Service> controller = services.get(name.getClassName());
                if (controller == null) {
                    try {
                        controller = Robolectric.buildService(
                                (Class<? extends Service>) Class.forName(name.getClassName()), service).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name.getClassName(), controller);
                }
                controller.withIntent(service).startCommand(0, 1);
                changed = true;
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                if (stopped.getComponent() != null && services.containsKey(stopped.getComponent().getClassName())) {
                    services.remove(stopped.getComponent().getClassName()).destroy();
                    changed = true;
                }
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    changed = true;
                }
            }
            Intent activity;
            while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                if (activity.getComponent() != null && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(activity);
                    changed = true;
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(activity.getAction())) {
                    continue; // the permission dialog, told below from the activity's request
                } else if (SYSTEM_SCREENS.contains(activity.getAction())) {
                    otherApps.add(activity);
                    ask(activity, top(), activity.getAction() + " " + Objects.toString(activity.getData(), ""));
                } else {
                    otherApps.add(activity);
                    Intent chosen = activity.getParcelableExtra(Intent.EXTRA_INTENT);
                    news.add("(to another app: " + activity.getAction() + " " + Objects.toString(activity.getData(), "")
                            + (chosen == null ? "" : " " + chosen) + ")");
                }
            }
            for (ActivityController<? extends Activity> controller : activities) {
                ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
                if (request != null && seenRequests.add(request)) {
                    ask(request, controller.get(), String.join(", ", request.requestedPermissions));
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    boolean onTop = i == activities.size() - 1;
                    ActivityController<? extends Activity> finished = activities.remove(i);
                    Activity done = (onTop ? finished.pause() : finished).stop().destroy().get();
                    if (i > 0) {
                        answer(activities.get(i - 1).get(), done.getIntent(), shadowOf(done).getResultCode(),
                                shadowOf(done).getResultIntent());
                    }
                    if (onTop && !activities.isEmpty()) {
                        activities.get(activities.size() - 1).resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** The dialog in front, if one shows, else the top activity's window. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /**
     * A popup window in front of the screen (an options menu, a spinner's list), if one shows. The
     * screen's own views are looked in first, so a popup a test leaves open hides nothing.
     */
    public View popup() {
        View front = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View window = windows.getRootView(name);
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && onScreen(window)) {
                front = window;
            }
        }
        return front;
    }

    /**
     * The windows the app shows over other apps (the WindowManager's system-type windows: the edge
     * panel, its handle, the lock-screen layer), front first.
     */
    public List<View> overlays() {
        ArrayList<View> front = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View window = windows.getRootView(name);
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
                    && onScreen(window)) {
                front.add(0, window);
            }
        }
        return front;
    }

    /**
     * By id name or text in the windows over other apps, on the screen, then in a popup (the
     * screen's own views are looked in first, so a popup a test leaves open hides nothing); then
     * by the label of an icon (its description).
     */
    public View find(String idOrText) {
        ArrayList<View> windows = new ArrayList<>(overlays());
        windows.add(screen());
        windows.add(popup());
        for (boolean byDescription : new boolean[]{false, true}) {
            for (View window : windows) {
                View found = find(window, idOrText, byDescription);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view the user can see: shown, and at least partly inside the window. */
    private static boolean onScreen(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private View find(View view, String idOrText, boolean byDescription) {
        if (!onScreen(view)) {
            return null;
        }
        if (byDescription ? idOrText.equalsIgnoreCase(String.valueOf(view.getContentDescription()))
                : idOrText.equals(idName(view)) || (view instanceof TextView
                && idOrText.equalsIgnoreCase(String.valueOf(((TextView) view).getText())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), idOrText, byDescription);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap on the view, or, while the shade is open, on a notification's action. */
    public boolean tap(String idOrText) {
        Map<String, Runnable> open = shade;
        shade = null;
        if (open != null && open.containsKey(idOrText)) {
            open.get(idOrText).run();
            settle();
            return true;
        }
        return touch(find(idOrText), 0, 0, 50);
    }

    /** A finger held on the view past the long-press time. */
    public boolean longTap(String idOrText) {
        shade = null;
        return touch(find(idOrText), 0, 0, ViewConfiguration.getLongPressTimeout() * 2L);
    }

    /**
     * A finger's swipe across the view, left, right, up or down: from its centre as far as the view
     * is wide or high, and at least a third of the screen.
     */
    public boolean swipe(String idOrText, String direction) {
        shade = null;
        View view = find(idOrText);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        int dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        int dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        return view != null && dx + dy != 0 && touch(view, dx * Math.max(view.getWidth(), screen.widthPixels / 3f),
                dy * Math.max(view.getHeight(), screen.heightPixels / 3f), 200);
    }

    /**
     * A finger put down at the middle of the view's shown part, moved by (dx, dy) in steps of 16 ms
     * and lifted after the given time, dispatched through the window that shows the view, so touch
     * listeners, click listeners and the parents' interception act as on a phone. False when the
     * view is not shown.
     */
    public boolean touch(View view, float dx, float dy, long millis) {
        Rect shown = new Rect();
        if (view == null || !onScreen(view) || !view.getGlobalVisibleRect(shown)) {
            return false;
        }
        View window = view.getRootView();
        float[] point = aim(window, view, shown);
        float x = point[0];
        float y = point[1];
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (long at = 16; at < millis; at += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (dx != 0 || dy != 0) {
                window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x + dx * at / millis, y + dy * at / millis, 0));
            }
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        finishAnimations();
        settle();
        return true;
    }

    /**
     * Where a finger aims at the view: the middle of its shown part, or, where a control drawn above
     * it (a floating button) covers that, the first of a few points across it that is left free.
     */
    private static float[] aim(View window, View view, Rect shown) {
        ArrayList<View> drawn = new ArrayList<>();
        inDrawingOrder(window, drawn);
        List<View> above = drawn.subList(drawn.indexOf(view), drawn.size());
        float[] shares = {0.5f, 0.25f, 0.75f, 0.1f, 0.9f};
        for (float sy : shares) {
            for (float sx : shares) {
                float x = shown.left + sx * shown.width();
                float y = shown.top + sy * shown.height();
                if (above.stream().noneMatch(other -> covers(other, view, x, y))) {
                    return new float[]{x, y};
                }
            }
        }
        return new float[]{shown.exactCenterX(), shown.exactCenterY()};
    }

    private static boolean covers(View other, View view, float x, float y) {
        for (Object inside = other; inside instanceof View; inside = ((View) inside).getParent()) {
            if (inside == view) {
                return false;
            }
        }
        Rect place = new Rect();
        return other.isClickable() && onScreen(other) && other.getGlobalVisibleRect(place) && place.contains((int) x, (int) y);
    }

    private static void inDrawingOrder(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            inDrawingOrder(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Moves a seek bar to percent of its range: the bar with that id, or the first one after the view with that text. */
    public boolean slide(String idOrText, int percent) {
        View view = find(idOrText);
        if (view == null) {
            return false;
        }
        ArrayList<View> drawn = new ArrayList<>();
        inDrawingOrder(view.getRootView(), drawn);
        Optional<View> bar = drawn.subList(drawn.indexOf(view), drawn.size()).stream()
                .filter(after -> after instanceof AbsSeekBar && onScreen(after)).findFirst();
        bar.ifPresent(found -> drag((AbsSeekBar) found, percent / 100f));
        settle();
        return bar.isPresent();
    }

    /**
     * Drags a seek bar to the given share of its width, as a finger does: down at the end away from
     * the thumb, across the middle, and up at the place.
     */
    public static void drag(AbsSeekBar bar, float share) {
        float from = bar.getProgress() < bar.getMax() / 2 ? 1 : 0;
        float[] at = {from, 0.5f, share, share};
        int[] action = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < at.length; i++) {
            float x = bar.getPaddingLeft() + at[i] * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action[i], x, 1, 0));
        }
    }

    public boolean type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) {
            return false;
        }
        ((EditText) view).setText(text);
        settle();
        return true;
    }

    public void back() {
        shade = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        finishAnimations();
        settle();
    }

    /**
     * Lets what a touch set moving (a pager turning to the tapped tab, a drawer sliding) reach its
     * end: a second passes and a frame is drawn, as a phone does before the next touch.
     */
    private void finishAnimations() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (View view : new View[]{top() == null ? null : top().getWindow().getDecorView(), screen()}) {
            if (view != null) {
                view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /**
     * Lets time pass on the phone's clock: delayed steps run and the screen draws a frame each 16
     * ms, which is what moves scrolling pagers and lists (settle only runs what is due now).
     */
    public void pass(int ms) {
        Bitmap frame = null;
        for (int elapsed = 0; elapsed < ms; elapsed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            View window = screen();
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                        Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(frame));
        }
        settle();
    }

    /**
     * Lets real time pass, the phone's clock keeping pace, while the app's other threads (timers,
     * the recorder, savers) hand work to the main thread: runs it until nothing new has come for a
     * quarter of a second, or for at most the given time.
     */
    public void waitForWork(long maxMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        long quiet = start;
        while (last - start < maxMillis && last - quiet < 250) {
            Thread.sleep(25);
            long now = System.currentTimeMillis();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            settle();
            quiet = busy ? now : quiet;
            last = now;
        }
    }

    /**
     * What the phone showed besides the screen since the last call: toasts, the system's screens and
     * dialogs that ask the user for a grant, and what the app handed to other apps.
     */
    public List<String> news() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            news.add("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        ArrayList<String> told = new ArrayList<>(news);
        news.clear();
        return told;
    }

    private void ask(Object request, Activity by, String what) {
        asked = request;
        askedBy = by;
        news.add("(the app asks: " + what + ")");
    }

    /** The user grants the last request (a permission dialog, the overlay, write-settings or storage screen). */
    public boolean allow() {
        return respond(true);
    }

    /** The user refuses the last request. */
    public boolean deny() {
        return respond(false);
    }

    private boolean respond(boolean granted) {
        Object request = asked;
        Activity caller = askedBy;
        asked = null;
        if (request instanceof ShadowActivity.PermissionsRequest) {
            ShadowActivity.PermissionsRequest permissions = (ShadowActivity.PermissionsRequest) request;
            int[] results = new int[permissions.requestedPermissions.length];
            Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (granted) {
                shadowOf(app).grantPermissions(permissions.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(permissions.requestedPermissions);
            }
            caller.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
        } else if (request instanceof Intent) {
            Intent screen = (Intent) request;
            Intent result = null;
            if (screen.getAction().equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                ShadowSettings.setCanDrawOverlays(granted);
            } else if (screen.getAction().equals(Settings.ACTION_MANAGE_WRITE_SETTINGS)) {
                shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                        Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            } else if (granted) {
                // The storage picker: the user picks the phone's storage as a whole.
                result = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents", "primary:"));
            }
            answer(caller, screen, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        } else {
            return false;
        }
        settle();
        return true;
    }

    /**
     * Opens the shade: the app's notifications, each a line of its title and text and one of its
     * action titles (a custom view's texts), which tap then sends until another touch.
     */
    public String notifications() {
        StringBuilder out = new StringBuilder();
        shade = new LinkedHashMap<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            RemoteViews custom = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
            if (custom != null) {
                shadeView(custom.apply(app, null), out);
            } else {
                String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                out.append(title).append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                shade.put(title, () -> send(notification.contentIntent));
                for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                    out.append(" [").append(action.title).append(']');
                    shade.putIfAbsent(String.valueOf(action.title), () -> send(action.actionIntent));
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** A custom notification's texts, a button's in brackets; a tap clicks the view. */
    private void shadeView(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.append(view.isClickable() ? " [" + text + "]" : " " + text);
            shade.putIfAbsent(text, view::performClick);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shadeView(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // the app took the action back
        }
    }

    public String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Each visible view: its class, id name and text, indented by depth. */
    public String describe() {
        return describe(screen());
    }

    /** The same for one window (the screen or a popup); an icon's description shows in brackets. */
    public String describe(View window) {
        StringBuilder out = new StringBuilder();
        describe(window, 0, out);
        return out.toString();
    }

    private void describe(View view, int depth, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        String id = idName(view);
        CharSequence label = text.isEmpty() ? view.getContentDescription() : null;
        if (!id.isEmpty() || !text.isEmpty() || label != null) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (!id.isEmpty()) {
                out.append(" #").append(id);
            }
            if (!text.isEmpty()) {
                out.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (label != null) {
                out.append(" [").append(label).append(']');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the screen, and the windows over other apps where their gravity puts them, into a PNG file. */
    public void snapshot(File png) throws IOException {
        View view = screen();
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        List<View> overlays = overlays();
        Collections.reverse(overlays);
        for (View window : overlays) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect place = new Rect();
            Gravity.apply(Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR), window.getWidth(),
                    window.getHeight(), new Rect(0, 0, width, height), params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The phone's microphone: a 440 Hz tone, each read waiting until the sample rate has made the
     * samples it asks for in real time, as a device's does.
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private long start;
        private long given;

        Microphone(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            start = given == 0 ? System.nanoTime() : start;
            long ready = start + (given + size) * 1_000_000_000L / sampleRate;
            try {
                Thread.sleep(Math.max(0, (ready - System.nanoTime()) / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = 0; i < size; i++, given++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * given / sampleRate));
            }
            return size;
        }
    }

    /**
     * The phone's equalizer effect (registered in robolectric.properties): Robolectric's knows its 5
     * bands but not what a device's reports besides, their level range (-15..15 dB), centre
     * frequencies and levels (flat until set).
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {

        private static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            switch (AudioEffect.byteArrayToInt(parameter.array(), 0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                            AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(
                            CENTRES[AudioEffect.byteArrayToInt(parameter.array(), 4)])));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }
    }
}
