/*
 * The app's start command under Robolectric, its host: `mvn -q test -Dtest=RunApp -Dsession=FILE`
 * (-DadvertiseName=false: the bridge advertises without its name). It starts MainActivity through its real lifecycle with one stand-in NBE bridge present, answers
 * the permission request as granted, then reads FILE line by line: "reconnect" and "close" press
 * those buttons, any other line is typed into the input and sent. After each step it runs the
 * main looper and its clock and prints the status line and the lines newly logged.
 */
package com.peldavia.energysaver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /** Starts MainActivity and grants what it asks for; the scan runs at once, the connection on step(). */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        c.get().onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return c;
    }

    /** Runs the main looper, and its clock past the 700 ms reconnect delay. */
    public static void step() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); }

    public static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void run() throws Exception {
        NbeBridge bridge = new NbeBridge("C4:DE:E2:10:20:30", "NBE-Bridge", !"false".equals(System.getProperty("advertiseName")));
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        print("start", a, bridge, 0);
        step();
        int shown = print("connect", a, bridge, 0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            if (line.equals("reconnect")) a.findViewById(R.id.reconnectBluetooth).performClick();
            else if (line.equals("close")) a.findViewById(R.id.closeApp).performClick();
            else { ((EditText) a.findViewById(R.id.jsonInput)).setText(line); a.findViewById(R.id.sendJson).performClick(); }
            step();
            shown = print(line, a, bridge, shown);
            if (a.isFinishing()) { System.out.println("activity finished"); break; }
        }
        c.pause().stop().destroy();
    }

    private static int print(String step, MainActivity a, NbeBridge bridge, int shown) {
        String log = text(a, R.id.acLog);
        System.out.println("> " + step + "\nstatus: " + text(a, R.id.connection) + "\nbridge link: " + (bridge.connected ? "up" : "down"));
        if (log.length() > shown) System.out.print(log.substring(shown));
        return log.length();
    }
}
