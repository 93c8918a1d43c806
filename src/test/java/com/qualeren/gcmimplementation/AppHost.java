/*
 * Runs the app's launcher activity under Robolectric against a local HTTP server. startServer sets
 * the base_url property that Api_web.get reads on each request, and addAccount gives
 * getRegistrationEmail a Google account. launch builds the activity from the manifest, and
 * idleUntil pumps the main looper while replies come back. screen renders the open alert dialogs
 * as text. run chains these steps in that order, so the server and the account exist before the
 * activity starts.
 */
package com.qualeren.gcmimplementation;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PushServer;

/**
 * The host's part: starts the push server's stand-in, opens the launcher activity of the manifest
 * against it, runs the main looper and prints the screen. Run: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    static PushServer startServer() throws IOException
    {
        PushServer server = new PushServer(0, "stubs/categories.txt");
        // Port 0 lets the system pick a free port, so the URL uses the bound one from port().
        // Because it is set before launch, later Api_web requests go to this server.
        System.setProperty("base_url", "http://127.0.0.1:" + server.port() + "/appandroid/");
        return server;
    }

    static void addAccount(String email)
    {
        // The type must be "com.google" for getRegistrationEmail to find the account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    static Activity launch() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until the condition holds, five seconds at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        // This makes at most 100 passes of 50 ms each. idle runs the tasks queued on the main
        // looper, and the sleep gives other threads, such as the HTTP client's, time to post their
        // replies there.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checking once more lets a result reached on the last pass count; a timeout gives false
        // rather than an exception.
        return condition.getAsBoolean();
    }

    /** The open dialogs: title, message, and the items of a list with their checks. */
    static String screen()
    {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // getShownDialogs also keeps dialogs dismissed since, so only those still showing are
            // printed.
            if (dialog.isShowing() && dialog instanceof AlertDialog)
            {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                text.append("[").append(shown.getTitle()).append("] ");
                text.append(shown.getMessage() == null ? "" : shown.getMessage());
                ListView list = ((AlertDialog) dialog).getListView();
                // Dialogs without a list give a null ListView, which ends the loop at once.
                for (int i = 0; list != null && i < list.getCount(); i++)
                {
                    text.append(list.isItemChecked(i) ? "\n  [x] " : "\n  [ ] ").append(list.getItemAtPosition(i));
                }
                text.append("\n");
            }
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception
    {
        PushServer server = startServer();
        addAccount(System.getProperty("email", "lector@example.com"));
        PreferenceActivity activity = (PreferenceActivity) launch();
        // The result is ignored, so after five seconds with neither title the screen is printed
        // anyway.
        idleUntil(() -> screen().contains("[Listo]") || screen().contains("[Error]"));
        System.out.println(activity.cat.getTitle() + ": " + Arrays.toString(activity.cat.getEntries()));
        System.out.println(screen());
        server.stop();
    }
}
