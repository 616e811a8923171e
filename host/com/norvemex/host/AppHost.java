package com.norvemex.host;

import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start command: runs the app with Robolectric as the phone. Its first argument is a folder
 * of audio files for the media store and the phone's storage, its second (optional) where to write
 * screen.png. It launches the launcher activity, prints the screen and writes the PNG, then reads
 * what the user does from standard input, one a line (see USAGE). After each, real time passes
 * while the app's other threads finish their work, then what the phone showed besides the screen
 * (toasts, requests, other apps) and the screen are printed. The phone has a common phone's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {

    private static final String USAGE = "? tap ID|TEXT, longtap ID|TEXT, type ID TEXT, slide ID|TEXT 0-100, "
            + "swipe ID|TEXT left|right|up|down, allow, deny, notifications, back, show";

    public static void main(String[] args) {
        System.setProperty("host.music", args.length > 0 ? args[0] : "");
        System.setProperty("host.png", args.length > 1 ? args[1] : "screen.png");
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String music = System.getProperty("host.music", "");
        PhoneHost host = new PhoneHost(music.isEmpty() ? null : new File(music));
        File png = new File(System.getProperty("host.png", "screen.png"));
        host.launch();
        host.waitForWork(3000);
        show(host, png);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            String[] words = line.split(" ", 3);
            // The last word of slide and swipe is the amount or the direction; the rest names the view.
            String view = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            String last = view.contains(" ") ? view.substring(view.lastIndexOf(' ') + 1) : "";
            String named = view.contains(" ") ? view.substring(0, view.lastIndexOf(' ')) : view;
            boolean done = true;
            switch (words[0]) {
                case "tap":
                    done = host.tap(view);
                    break;
                case "longtap":
                    done = host.longTap(view);
                    break;
                case "type":
                    done = words.length == 3 && host.type(words[1], words[2]);
                    break;
                case "slide":
                    done = last.matches("\\d+") && host.slide(named, Integer.parseInt(last));
                    break;
                case "swipe":
                    done = host.swipe(named, last);
                    break;
                case "allow":
                    done = host.allow();
                    break;
                case "deny":
                    done = host.deny();
                    break;
                case "notifications":
                    System.out.println("-- notifications --");
                    System.out.print(host.notifications());
                    continue;
                case "back":
                    host.back();
                    break;
                case "show":
                case "":
                    break;
                default:
                    System.out.println(USAGE);
                    continue;
            }
            if (!done) {
                System.out.println("(nothing there to " + words[0] + ")");
            }
            host.waitForWork(3000);
            if (host.top() == null) {
                System.out.println("(the app closed)");
                return;
            }
            show(host, png);
        }
    }

    private static void show(PhoneHost host, File png) throws Exception {
        host.news().forEach(System.out::println);
        System.out.println("== " + host.top().getClass().getSimpleName() + " ==");
        System.out.print(host.describe());
        if (host.popup() != null) {
            System.out.println("-- in front --");
            System.out.print(host.describe(host.popup()));
        }
        if (!host.overlays().isEmpty()) {
            System.out.println("-- over other apps --");
            host.overlays().forEach(window -> System.out.print(host.describe(window)));
        }
        host.snapshot(png);
        System.out.println("(picture: " + png.getAbsolutePath() + ")");
    }
}
