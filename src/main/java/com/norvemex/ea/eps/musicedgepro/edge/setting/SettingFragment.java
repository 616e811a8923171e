/*
 * Runs the settings screen that switches the floating edge service and its notification on and
 * off. It also opens the equalizer, sleep timer, library scan, song cutter, recorder, fade and
 * lock-screen options, policy, feedback, rating, sharing and ads entries. Both switch states are
 * kept in ShortcutStore as the strings "true" or "false", and toggling a switch starts or stops
 * MainService through intents. A receiver registered in onCreateView re-reads those stored strings
 * when the update action arrives, and relaunches the app on the restart action. The sleep timer
 * runs its own per-second display countdown on a Handler while MainService is sent the total
 * seconds. onCreateView must run first, because it creates the handler, the switches and the app
 * reference that the other methods use.
 */
package com.norvemex.ea.eps.musicedgepro.edge.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.main.scanMusic.ScanMusicLibrary;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.permission.OverlayPermission;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RecordActivity;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RingdroidSelectActivity;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;

public class SettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Mirrors the stored SERVICE_ON flag; turning it on while overlay permission is granted stores
     * "true" and starts MainService.
     */
    public SwitchCompat serviceSwitch;
    /**
     * Mirrors the stored NOTI_SERVICE flag; turning the service switch on or off also sets this
     * one the same way.
     */
    public SwitchCompat notiSwitch;
    /**
     * Application object cast in onCreateView; the timer task uses it to check for and reach the
     * running service.
     */
    Common app;
    ScrollView mainScrollView;
    ImageView fullScrollButton;
    RelativeLayout feedbackLayout;
    RelativeLayout rateLayout;
    RelativeLayout shareLayout;
    RelativeLayout problemLayout;
    RelativeLayout policyLayout;
    RelativeLayout edgeSettingLayout;
    RelativeLayout eqLayout;
    RelativeLayout sleepLayout;
    RelativeLayout libLayout;
    RelativeLayout songCutLayout;
    RelativeLayout recordLayout;
    RelativeLayout fadeLayout;
    RelativeLayout lockLayout;
    RelativeLayout adsLayout;
    View rootView;
    /**
     * Replaced with a new receiver in each onCreateView call, and unregistered in onDestroyView.
     */
    BroadcastReceiver receiver;
    /**
     * Countdown label of the running-timer dialog; it stays null until that dialog has been shown
     * once, which is why the task checks it before writing.
     */
    private TextView timerText;
    /**
     * Seconds left on the display countdown, set from the seek bar (minutes times 60) or copied
     * from MainService.remainingTime.
     */
    private int remainingSeconds;
    /**
     * Created in onCreateView with no looper argument, so it uses the main thread's looper and
     * every tick can touch views directly.
     */
    private Handler timerHandler;
    // Counts the sleep timer down once per second and pauses playback when it reaches zero
    private Runnable timerTask = new Runnable() {
        public void run() {
            // Decrements before showing the value, so with 300 seconds the immediate first run
            // displays 299.
            remainingSeconds--;

            if (timerText != null) {
                timerText.setText(MediaUris.formatTime(getContext(), remainingSeconds));
            }

            // Reschedules itself one second ahead on every run; the zero check below removes that
            // pending tick, so the chain stops there.
            timerHandler.postDelayed(this, 1000);

            // At zero or below, the player is paused only if the service is running, but the toast
            // is shown either way.
            if (remainingSeconds <= 0) {
                if (app.isServiceRunning()) {
                    app.getService().pause();
                }
                Toast.makeText(getContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                timerHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * On first use, when the stored marker is still empty, writes the default edge height, width,
     * position and side, then sets both switches from their stored flags. This runs before the
     * listeners are attached, so these setChecked calls start and stop nothing.
     */
    private void initSwitchStates() {
        if (ShortcutStore.getValue(getContext(), "fist_time_use").equalsIgnoreCase("")) {
            ShortcutStore.putString(getContext(),
                    "fist_time_use", "false");
            ShortcutStore.putInt(getContext(),
                    "SET_EDGE_HEIGHT", 100);
            ShortcutStore.putInt(getContext(),
                    "SET_EDGE_WIDTH", 14);
            // The default vertical position is a quarter of the screen height; for example, a
            // 1920-pixel-high screen gives 480.
            ShortcutStore.putInt(getContext(),
                    "SET_EDGE_POS",
                    DensityUtils.getScreenSize(getContext()).y / 4);
            ShortcutStore.putString(getContext(),
                    "SET_EDGE_DIRECTION", "right");
        }
        if (ShortcutStore.getValue(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
            serviceSwitch.setChecked(true);
        } else {
            serviceSwitch.setChecked(false);
        }

        if (ShortcutStore.getValue(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
            notiSwitch.setChecked(true);
        } else {
            notiSwitch.setChecked(false);
        }
    }

    /**
     * Shows a fixed help layout with one button that closes it.
     */
    private void showProblemDialog() {
        View view = View.inflate(getContext(),
                R.layout.common_problem_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());

        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * The switch starts at the stored fade-volume value (false if unset), and the value is written
     * only when OK is pressed. Closing the dialog any other way keeps the old value.
     */
    private void showFadeVolumeDialog() {
        View view = View.inflate(getContext(), R.layout.fade_volume_dialog, null);
        Switch switch_fade_effect = (Switch) view.findViewById(R.id.button_fade_effect);
        switch_fade_effect.setChecked(Preferences.getInstance()
                .getBoolean(Preferences.PreferenceKey.FADE_VOLUME_EFFECT, false));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());

        builder.setPositiveButton(R.string.ok_caps, (dialog, which) -> {
            if (switch_fade_effect.isChecked()) {
                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FADE_VOLUME_EFFECT, true);
            } else {
                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FADE_VOLUME_EFFECT, false);
            }
            dialog.dismiss();
        });
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Same pattern as the fade dialog: the switch shows the stored SHOW_ON_LOCK value, and nothing
     * is saved unless OK is pressed.
     */
    private void showLockScreenDialog() {
        View view = View.inflate(getContext(), R.layout.lock_screen_dialog, null);
        Switch switch_lock_screen = (Switch) view.findViewById(R.id.button_lock_screen);
        switch_lock_screen.setChecked(Preferences.getInstance()
                .getBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());

        builder.setPositiveButton(R.string.ok_caps, (dialog, which) -> {
            if (switch_lock_screen.isChecked()) {
                // Showing on the lock screen requires the edge service to be running
                if (ShortcutStore.getValue(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, true);
                } else {
                    // The flag is stored as false even though the user switched it on, and a toast
                    // explains the reason.
                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false);
                    Toast.makeText(getContext(), getResources().getString(R.string.lock_need_guide),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false);
            }
            dialog.dismiss();
        });
        builder.setView(view);
        builder.create();
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending countdown tick, so the task does not keep running after the fragment
        // is destroyed.
        timerHandler.removeCallbacks(timerTask);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers a new receiver for each view it makes
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            receiver = new SettingUpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATE_SETTING_UI");
            filter.addAction("ACTION_RESTART_APP");
            // From Android 13, the not-exported flag limits delivery to broadcasts from this app;
            // older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else
            getActivity().registerReceiver(receiver, filter);
            rootView = inflater.inflate(R.layout.setting_edge_service_transparent, container, false);
            notiSwitch = (SwitchCompat) rootView.findViewById(R.id.noti_btn_switch);
            notiSwitch.setChecked(ShortcutStore.getValue(getContext(), "NOTI_SERVICE").equals("true"));
            serviceSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_tools);
            // Runs before the listeners below are attached, so restoring the stored states does
            // not start or stop the service.
            initSwitchStates();
            // With permission missing, the switch turns the request into a permission prompt.
            // Turning it off stores "false", stops MainService and unchecks the notification
            // switch, whose own listener then sends its off broadcast. Turning it on with
            // permission stores "true" and checks the notification switch first. That listener
            // starts MainService with the NOTI_SERVICE action before the plain start below runs.
            serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && !OverlayPermission.isGranted(getContext())) {
                    requestOverlayPermission();
                    // Unchecking from inside the listener changes the state, so the listener runs
                    // again with false and takes the off branch. That stores "false" and stops the
                    // service.
                    serviceSwitch.setChecked(false);
                } else if (!isChecked) {
                    serviceSwitch.setChecked(false);
                    ShortcutStore.putString(getActivity(), "SERVICE_ON", "false");
                    getActivity().stopService(new Intent(getContext(), MainService.class));
                    notiSwitch.setChecked(false);
                } else {
                    ShortcutStore.putString(getActivity(), "SERVICE_ON", "true");
                    serviceSwitch.setChecked(true);
                    notiSwitch.setChecked(true);
                    getActivity().startService(new Intent(getContext(), MainService.class));
                }
            });

            // Off stores "false" and sends an implicit NOTI_SERVICE broadcast. On stores "true"
            // and delivers the same action to MainService as a start command.
            notiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked) {
                    notiSwitch.setChecked(false);
                    ShortcutStore.putString(getContext(),
                            "NOTI_SERVICE", "false");
                    Intent broadcast = new Intent();
                    broadcast.setAction("NOTI_SERVICE");
                    getActivity().sendBroadcast(broadcast);
                } else {
                    notiSwitch.setChecked(true);
                    ShortcutStore.putString(getContext(),
                            "NOTI_SERVICE", "true");
                    Intent notiIntent = new Intent(getContext(), MainService.class);
                    notiIntent.setAction("NOTI_SERVICE");
                    getActivity().startService(notiIntent);
                }
            });

            app = (Common) getContext().getApplicationContext();

            timerHandler = new Handler();

            mainScrollView = rootView.findViewById(R.id.main_scroll_view);
            fullScrollButton = rootView.findViewById(R.id.full_scroll);
            // This button jumps the settings list to its bottom.
            fullScrollButton.setOnClickListener(this);

            edgeSettingLayout = rootView.findViewById(R.id.edge_setting_layout);
            eqLayout = rootView.findViewById(R.id.eq_layout);
            sleepLayout = rootView.findViewById(R.id.sleep_layout);
            libLayout = rootView.findViewById(R.id.lib_layout);
            songCutLayout = rootView.findViewById(R.id.songcut_layout);
            recordLayout = rootView.findViewById(R.id.record_layout);
            fadeLayout = rootView.findViewById(R.id.fade_layout);
            lockLayout = rootView.findViewById(R.id.lock_layout);
            adsLayout = rootView.findViewById(R.id.ads_layout);
            policyLayout = rootView.findViewById(R.id.policy_layout);
            feedbackLayout = rootView.findViewById(R.id.feedback_layout);
            rateLayout = rootView.findViewById(R.id.rate_layout);
            shareLayout = rootView.findViewById(R.id.share_layout);
            problemLayout = rootView.findViewById(R.id.problem_layout);

            // Every row shares this fragment's onClick, which dispatches on the view id.
            edgeSettingLayout.setOnClickListener(this);
            eqLayout.setOnClickListener(this);
            sleepLayout.setOnClickListener(this);
            libLayout.setOnClickListener(this);
            songCutLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);
            fadeLayout.setOnClickListener(this);
            lockLayout.setOnClickListener(this);
            adsLayout.setOnClickListener(this);
            policyLayout.setOnClickListener(this);
            feedbackLayout.setOnClickListener(this);
            rateLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            problemLayout.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * On Android 6.0 exactly, a dialog explains the request first, and the settings screen opens
     * only if OK is pressed. On every other version it opens at once. Both paths use the request
     * code that onActivityResult checks.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext(), R.style.AlertDialogStyle);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(getResources().getString(R.string.request_permission));
                builder.setMessage(getResources().getString(R.string.request_permission_android6));
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SettingFragment.this.startActivityForResult(OverlayPermission.buildRequestIntent(SettingFragment.this.getContext(), SettingFragment.this.getActivity().getPackageName()), 1993);
                        dialogInterface.dismiss();
                    }
                });
                builder.create();
                builder.show();
            } catch (Exception ignored) {
            }
        } else {
            startActivityForResult(OverlayPermission.buildRequestIntent(getContext(), getActivity().getPackageName()), 1993);
        }
    }

    /**
     * Back from the overlay permission screen: once granted, the service switch turns on, which
     * starts MainService.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is judged by querying the permission again; resultCode is not used. Checking the
        // switch runs its listener, which stores "true" and starts the service.
        if (requestCode == 1993 && OverlayPermission.isGranted(getContext())) {
            serviceSwitch.setChecked(true);
        }
    }

    /**
     * The mode is chosen by MainService.remainingTime. Above zero, the dialog shows the live
     * countdown with a stop button; otherwise it shows a seek bar in minutes to start a new timer.
     */
    public void showSleepTimerDialog() {
        AlertDialog.Builder builder;
        if (MainService.remainingTime > 0) {
            // A timer is already running: show the countdown with a stop button
            timerHandler.removeCallbacks(timerTask);
            remainingSeconds = MainService.remainingTime;
            timerHandler.post(timerTask);
            View view = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            LinearLayout settimeLayout = (LinearLayout) view.findViewById(R.id.settime_layout);
            // Hides the set-time and service-button sections and shows only the countdown section
            // of the shared dialog layout.
            settimeLayout.setVisibility(View.GONE);
            LinearLayout timeCountLayout = (LinearLayout) view.findViewById(R.id.time_count_layout);
            timeCountLayout.setVisibility(View.VISIBLE);
            LinearLayout buttonOnService = (LinearLayout) view.findViewById(R.id.button_on_service);
            buttonOnService.setVisibility(View.GONE);
            timerText = (TextView) view.findViewById(R.id.text_view_timer_dialog);
            builder = new AlertDialog.Builder(
                    getContext()).setView(view).setPositiveButton(R.string.stop, (dialog, which) -> {
                // Stop clears the local countdown, then sends the same SET_TIME_PAUSE action to
                // MainService with -1 as the time.
                timerHandler.removeCallbacks(timerTask);
                remainingSeconds = 0;
                Intent stopPause = new Intent(getContext(), MainService.class);
                stopPause.setAction("SET_TIME_PAUSE");
                stopPause.putExtra("INTENT_SET_TIME", -1);
                getContext().startService(stopPause);
            }).setNegativeButton(android.R.string.no, (di, id) -> {
            });
        } else {
            View view = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            SeekBar seekBarSetTimeSleep = (SeekBar) view.findViewById(R.id.seekbar_set_time_sleep);
            TextView title = (TextView) view.findViewById(R.id.title);
            seekBarSetTimeSleep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The label uses the raw seek-bar progress as the number of minutes.
                    title.setText("Set time pause: " + i + " min");
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            builder = new AlertDialog.Builder(
                    getContext()).setView(view).setPositiveButton(R.string.ok, (dialog, which) -> {
                // Converts minutes to seconds; for example, 15 becomes 900. With 0, the first tick
                // brings the count to -1, so it pauses playback and shows the toast at once.
                remainingSeconds = seekBarSetTimeSleep.getProgress() * 60;
                timerHandler.post(timerTask);
                // The same seconds value that starts the local display countdown is sent to
                // MainService as the timer length.
                Intent setTimePause = new Intent(getContext(), MainService.class);
                setTimePause.setAction("SET_TIME_PAUSE");
                setTimePause.putExtra("INTENT_SET_TIME", remainingSeconds);
                getContext().startService(setTimePause);
                dialog.dismiss();
            }).setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    /**
     * Handles the two actions registered in onCreateView, matching them case-insensitively.
     */
    class SettingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("ACTION_UPDATE_SETTING_UI")) {
                    // A stored flag that differs from the switch changes its state, which runs the
                    // switch listener. So a changed SERVICE_ON value starts or stops the service
                    // from here.
                    if (ShortcutStore.getValue(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                        serviceSwitch.setChecked(true);
                    } else {
                        serviceSwitch.setChecked(false);
                    }
                    if (ShortcutStore.getValue(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
                        notiSwitch.setChecked(true);
                    } else {
                        notiSwitch.setChecked(false);
                    }
                } else if (action != null && action.equalsIgnoreCase("ACTION_RESTART_APP")) {
                    // Relaunch the app from its launcher entry
                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FIRST_LAUNCH, true);
                    // Marks FIRST_LAUNCH as true, finishes the current activity, and starts the
                    // launcher entry in a new task with history turned off.
                    Intent launchIntent = getActivity().getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    getActivity().finish();
                    context.startActivity(launchIntent);

                }
            } catch (Exception e) {
                // Any exception here, including a null launch intent from the package manager, is
                // printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the policy address with a view intent; if no app can handle it, the exception is
     * printed.
     */
    public void openPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/drive/u/0/my-drive")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The ads, feedback and rate rows call into the host activity, so the host must be
        // MainActivity or SSmusicActivity for the cast to succeed.
        switch (v.getId()) {
            case R.id.ads_layout: {
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showRemoveAdsDialog(); else
                ((SSmusicActivity) getActivity()).showRemoveAdsDialog();
                break;
            }
            case R.id.edge_setting_layout: {
                // Edge customisation opens only while the service switch is on; otherwise a toast
                // tells the user to turn it on first.
                if (serviceSwitch.isChecked()) {
                    Intent edgeSettingIntent = new Intent(getContext(), EdgeCustomSetting.class);
                    edgeSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(edgeSettingIntent);
                    break;
                }
                Toast.makeText(getContext(), R.string.noti_open_edge_setting, Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.eq_layout: {
                Intent equalizerIntent = new Intent(getContext(), EqualizerActivity.class);
                equalizerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(equalizerIntent);
                break;
            }
            case R.id.fade_layout: {
                showFadeVolumeDialog();
                break;
            }
            case R.id.feedback_layout: {
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showFeedbackDialog(); else
                ((SSmusicActivity) getActivity()).showFeedbackDialog();
                break;
            }
            case R.id.full_scroll: {
                mainScrollView.fullScroll(View.FOCUS_DOWN);
                break;
            }
            case R.id.lib_layout: {
                Intent libraryIntent = new Intent(getContext(), ScanMusicLibrary.class);
                libraryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(libraryIntent);
                break;
            }
            case R.id.lock_layout: {
                showLockScreenDialog();
                break;
            }
            case R.id.policy_layout: {
                openPolicy();
                break;
            }
            case R.id.problem_layout: {
                showProblemDialog();
                break;
            }
            case R.id.rate_layout: {
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showRateDialog(); else
                ((SSmusicActivity) getActivity()).showRateDialog();
                break;
            }
            case R.id.record_layout: {
                Intent recordIntent = new Intent(getContext(), RecordActivity.class);
                recordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(recordIntent);
                break;
            }
            case R.id.share_layout: {
                // Shares a plain-text store address built from this app's package name, letting
                // the user choose the target app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +
                        getContext().getPackageName());
                startActivity(shareIntent);
                break;
            }
            case R.id.sleep_layout: {
                showSleepTimerDialog();
                break;
            }
            case R.id.songcut_layout: {
                Intent songCutIntent = new Intent(getContext(), RingdroidSelectActivity.class);
                songCutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(songCutIntent);
                break;
            }
            default:
                break;
        }
    }
}
