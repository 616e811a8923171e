package com.norvemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The phone's part when the app runs under Robolectric: the media store (filled from a folder of
 * audio files), MediaPlayer's knowledge of those files, starting the activities and services the app
 * asks for, the touches a phone delivers and what the screen shows. Used by the start command
 * (AppHost) and by the tests.
 */
public class PhoneHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreStandIn mediaStore;
    private final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app asked other apps to show (share, mail, web pages), newest last. */
    public final ArrayList<Intent> otherApps = new ArrayList<>();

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
            mediaStore.scan(musicFolder);
        }
        for (Map.Entry<String, Long> song : mediaStore.durations().entrySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()),
                    new ShadowMediaPlayer.MediaInfo(song.getValue().intValue(), 0));
        }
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

    /** Hands a finished activity's result to the one that started it for a result, if it did. */
    private static void answer(Activity caller, Activity done) {
        try {
            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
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
                } else {
                    otherApps.add(activity);
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    boolean onTop = i == activities.size() - 1;
                    ActivityController<? extends Activity> finished = activities.remove(i);
                    Activity done = (onTop ? finished.pause() : finished).stop().destroy().get();
                    if (i > 0) {
                        answer(activities.get(i - 1).get(), done);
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

    /** By id name or text on the screen, then in a popup, then by the label of an icon (its description). */
    public View find(String idOrText) {
        View found = find(screen(), idOrText, false);
        if (found == null && popup() != null) {
            found = find(popup(), idOrText, false);
        }
        return found != null ? found : find(screen(), idOrText, true);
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

    public boolean tap(String idOrText) {
        View view = find(idOrText);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A row of a list (a dialog's choices): the list hears the tap.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                boolean done = list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return done;
            }
            view = (View) view.getParent();
        }
        boolean done = view != null && view.performClick();
        finishAnimations();
        settle();
        return done;
    }

    public boolean longTap(String idOrText) {
        View view = find(idOrText);
        while (view != null && !view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        boolean done = view != null && view.performLongClick();
        finishAnimations();
        settle();
        return done;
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

    /** Draws the screen into a PNG file. */
    public void snapshot(File png) throws IOException {
        View view = screen();
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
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
