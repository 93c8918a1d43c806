/*
 * Checks the category screen against a new local server for each test, started before and stopped
 * after it. loaded launches the app and waits for the category list, and selectionDialog finds the
 * open checklist. tickTheFirstAndConfirm toggles the checklist's first item and presses OK. The
 * tests then read the choice the server kept, the shared preferences and the dialogs shown.
 */
package com.qualeren.gcmimplementation;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PushServer;
import tv.caballo.notifnoticias.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest
{
    private static final String EMAIL = "lector@example.com";
    private PushServer server;

    @Before
    public void startServer() throws Exception
    {
        server = AppHost.startServer();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * Waits up to five seconds for the entries to be set, and requires the progress dialog to be
     * closed by then. Each call launches a new activity.
     */
    private static PreferenceActivity loaded() throws Exception
    {
        PreferenceActivity activity = (PreferenceActivity) AppHost.launch();
        assertTrue(AppHost.idleUntil(() -> activity.cat.getEntries() != null));
        assertFalse(activity.mProgressDialog.isShowing());
        return activity;
    }

    private static AlertDialog selectionDialog()
    {
        // get() throws when no list dialog is showing, so calling this alone asserts that one is
        // open.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null).findFirst().get();
    }

    private static void tickTheFirstAndConfirm()
    {
        AlertDialog selection = selectionDialog();
        // On a first run every item starts ticked, so this unticks id "1": {1, 2, 10} becomes {2,
        // 10}, sent as "10,2".
        selection.getListView().performItemClick(null, 0, 0);
        selection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firstRunLoadsTheCategoriesSelectsThemAllAndOpensTheSelection() throws Exception
    {
        AppHost.addAccount(EMAIL);
        PreferenceActivity activity = loaded();
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.mProgressDialog));
        assertArrayEquals(new CharSequence[] {"Nacionales", "Deportes", "Espect\u00e1culos"}, activity.cat.getEntries());
        assertArrayEquals(new CharSequence[] {"1", "2", "10"}, activity.cat.getEntryValues());
        selectionDialog();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen().contains("[Listo]")));
        // All three ids are sent sorted as strings, so "10" comes before "2".
        assertEquals("1,10,2", server.chosen(EMAIL));
        assertTrue(activity.sp.getBoolean("is_cat_init", false));

        PreferenceActivity again = loaded();
        // No dialog opens after the progress dialog on the second launch, so the selection is not
        // offered again once is_cat_init is set.
        assertSame(again.mProgressDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTickedCategoryIsSentAndKept() throws Exception
    {
        AppHost.addAccount(EMAIL);
        PreferenceActivity activity = loaded();
        tickTheFirstAndConfirm();
        assertTrue(AppHost.idleUntil(() -> "10,2".equals(server.chosen(EMAIL))));
        assertEquals(Set.of("2", "10"), PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("cat", null));
    }

    @Test
    public void errorsLeaveTheFirstRunUnfinishedShowErrorAndEmptyTheList() throws Exception
    {
        // With no account, getRegistrationEmail gives an empty string, and the server answers a
        // missing or empty email with status ERROR.
        PreferenceActivity activity = loaded();
        boolean[] replied = {false};
        // A cancel of the progress dialog is taken as the sign that the reply was handled.
        activity.mProgressDialog.setOnCancelListener(dialog -> replied[0] = true);
        tickTheFirstAndConfirm();
        assertTrue(AppHost.idleUntil(() -> replied[0]));
        assertFalse(activity.sp.getBoolean("is_cat_init", false));
        assertFalse(AppHost.screen().contains("[Listo]"));

        AppHost.addAccount(EMAIL);
        loaded();
        // With the server stopped before confirming, the request cannot connect, and an Error
        // dialog must appear.
        server.stop();
        tickTheFirstAndConfirm();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen().contains("[Error]")));
        // With the server still down, the reloaded list is empty but not null, which loaded needs.
        assertEquals(0, loaded().cat.getEntries().length);
        // Assigning the field lets the @After method stop this new server.
        server = AppHost.startServer();
        // The category request reaches setCategories.php, whose reply is no array.
        System.setProperty("base_url", System.getProperty("base_url") + "setCategories.php?");
        assertEquals(0, loaded().cat.getEntries().length);
    }

    /**
     * Reads the use_cat string as "false" and passes every other lookup through.
     */
    public static class AdminOff extends PreferenceActivity
    {
        @Override
        public Resources getResources()
        {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
            {
                @Override
                public String getString(int id)
                {
                    return id == R.string.use_cat ? "false" : super.getString(id);
                }
            };
        }
    }

    @Test
    public void theAdminSwitchDisablesTheList()
    {
        // Built directly, because launch would start the manifest's launcher, not this subclass.
        PreferenceActivity activity = Robolectric.buildActivity(AdminOff.class).setup().get();
        assertFalse(activity.cat.isEnabled());
        assertEquals("Categories selection is disabled by Admin!", activity.cat.getSummary());
    }

    @Test
    public void theSummaryTextIsTheSortedIds()
    {
        assertEquals("1,10,2", PreferenceActivity.makeSummaryText("", Set.of("2", "10", "1")));
    }
}
