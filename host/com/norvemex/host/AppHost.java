package com.norvemex.host;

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
 * of audio files for the media store, its second (optional) where to write screen.png. It
 * launches the launcher activity, prints the screen and writes the PNG, then reads touches from
 * standard input: tap ID|TEXT, longtap ID|TEXT, type ID TEXT, back, show. The phone has a common
 * phone's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {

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
        show(host, png);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            boolean done = true;
            switch (words[0]) {
                case "tap":
                    done = host.tap(line.trim().substring(4));
                    break;
                case "longtap":
                    done = host.longTap(line.trim().substring(8));
                    break;
                case "type":
                    done = words.length == 3 && host.type(words[1], words[2]);
                    break;
                case "back":
                    host.back();
                    break;
                case "show":
                case "":
                    break;
                default:
                    System.out.println("? tap ID|TEXT, longtap ID|TEXT, type ID TEXT, back, show");
                    continue;
            }
            if (!done) {
                System.out.println("(nothing there to " + words[0] + ")");
            }
            if (host.top() == null) {
                System.out.println("(the app closed)");
                return;
            }
            show(host, png);
        }
    }

    private static void show(PhoneHost host, File png) throws Exception {
        System.out.println("== " + host.top().getClass().getSimpleName() + " ==");
        System.out.print(host.describe());
        if (host.popup() != null) {
            System.out.println("-- in front --");
            System.out.print(host.describe(host.popup()));
        }
        host.snapshot(png);
        System.out.println("(picture: " + png.getAbsolutePath() + ")");
    }
}
