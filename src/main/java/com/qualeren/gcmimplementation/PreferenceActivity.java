/*
 * Shows a settings screen whose multi-select category list is filled from the server and whose
 * selection is sent back to it. When the use_cat string resource is "true", onCreate requests the
 * categories with the registration email and fills the list from the JSON reply. Until the first
 * save succeeds, each load selects every category, sends that set, and opens the selection screen.
 * Each later change shows the progress dialog and goes through updatePreference, which reports the
 * server reply in an alert. updatePreference reuses the params built in onCreate, so it needs that
 * enabled branch to have run first.
 */
package com.qualeren.gcmimplementation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Adapter;

import com.h6ah4i.android.compat.preference.MultiSelectListPreferenceCompat;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.caballo.notifnoticias.R;

public class PreferenceActivity extends android.preference.PreferenceActivity
{
    /**
     * Multi-select preference with key "cat"; its entries are set only once the category request
     * returns.
     */
    MultiSelectListPreferenceCompat cat;
    /**
     * Filled from the getCategories reply, or set to empty arrays when that request fails.
     */
    CharSequence[] names;
    CharSequence[] ids;
    /**
     * Private "GCM" preferences file; edit is kept to write the first-run flag.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    ProgressDialog mProgressDialog;
    /**
     * Key of the flag that stays false until a category save first succeeds; while false, every
     * load selects all categories.
     */
    String IS_CAT_INIT = "is_cat_init";
    private String mOrigSummaryText;

    /**
     * Created in onCreate only when categories are enabled; updatePreference overwrites its email
     * and cat entries on each call.
     */
    RequestParams param;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        sp = getSharedPreferences("GCM", MODE_PRIVATE);
        edit = sp.edit();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Cargando...");
        // The user cannot dismiss the dialog, so it stays up until a response handler cancels it.
        mProgressDialog.setCancelable(false);

        cat = (MultiSelectListPreferenceCompat) findPreference("cat");

        // Any value other than "true", in any letter case, takes the else branch and disables the
        // list.
        if (getResources().getString(R.string.use_cat).equalsIgnoreCase("true"))
        {
            mProgressDialog.show();
            param = new RequestParams();
            param.put("email", MainActivity.getRegistrationEmail(getApplicationContext()));
            Api_web.get("getCategories.php", param, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(String response)
                {
                    final Set<String> mValues = new HashSet<String>();
                    try
                    {
                        JSONArray ja = new JSONArray(response);
                        // names[i] goes with ids[i]; mValues gets every id, the first-run default.
                        names = new CharSequence[ja.length()];
                        ids = new CharSequence[ja.length()];
                        for (int i = 0; i < ja.length(); i++)
                        {
                            names[i] = ja.getJSONObject(i).getString("cat_name");
                            ids[i] = ja.getJSONObject(i).getString("id");
                            mValues.add(ja.getJSONObject(i).getString("id"));
                        }
                    }
                    catch (Exception e)
                    {
                        // A JSON error goes to onFailure, which empties the list; the return stops
                        // the partly filled arrays from being used.
                        onFailure(e, response);
                        return;
                    }
                    cat.setEntries(names);
                    cat.setEntryValues(ids);
                    mProgressDialog.cancel();
                    mOrigSummaryText = cat.getSummary().toString();
                    // First run: select every category and open the selection screen
                    if (!sp.getBoolean(IS_CAT_INIT, false))
                    {
                        updatePreference(makeSummaryText("", mValues));
                        cat.setValues(mValues);
                        openPreference("cat");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    super.onFailure(error, content);
                    names = new CharSequence[0];
                    ids = new CharSequence[0];
                    cat.setEntries(names);
                    cat.setEntryValues(ids);
                    mProgressDialog.cancel();
                }
            });


            cat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @SuppressWarnings("unchecked")
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    mProgressDialog.show();
                    // newValue is the set of checked ids; returning true stores it locally at
                    // once, while the server result only decides which alert is shown.
                    updatePreference(makeSummaryText("", (Set<String>) newValue));
                    return true;
                }
            });
        }
        else
        {
            cat.setEnabled(false);
            cat.setSummary("Categories selection is disabled by Admin!");
        }

    }

    /**
     * Depth-first search for the screen that directly holds the preference with this key, starting
     * at the root screen when parent is null. It returns null when nothing matches. It only
     * descends into items whose class is exactly PreferenceScreen.
     */
    @SuppressWarnings("deprecation")
    private PreferenceScreen findPreferenceScreenForPreference(String key, PreferenceScreen parent)
    {
        PreferenceScreen result = null;
        if (parent == null)
        {
            parent = getPreferenceScreen();
        }

        Adapter ada = parent.getRootAdapter();
        final int preferenceCount = ada.getCount();
        for (int i = 0; i < preferenceCount; i++)
        {
            // Casts every adapter item to Preference, so any other item type would throw here.
            final String prefKey = ((Preference) ada.getItem(i)).getKey();

            if (prefKey != null && prefKey.equals(key))
            {
                result = parent;
                break;
            }
            else if (ada.getItem(i).getClass().equals(PreferenceScreen.class))
            {
                result = findPreferenceScreenForPreference(key, (PreferenceScreen) ada.getItem(i));
                if (result != null)
                {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * data is the string from makeSummaryText and is sent as the cat parameter.
     */
    private void updatePreference(String data)
    {
        param.put("email", MainActivity.getRegistrationEmail(getApplicationContext()));
        param.put("cat", data);

        Api_web.get("setCategories.php", param, new AsyncHttpResponseHandler()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    Log.d("SET CATEGORIES", response);
                    mProgressDialog.cancel();
                    JSONObject jo = new JSONObject(response);
                    // Any status other than SUCCESS, in any letter case, is passed to onFailure
                    // with a null error.
                    if(jo.getString("status").equalsIgnoreCase("SUCCESS"))
                    {
                        // The flag is written only once; after that, later loads no longer select
                        // everything automatically.
                        if (!sp.getBoolean(IS_CAT_INIT, false))
                        {
                            edit.putBoolean(IS_CAT_INIT, true);
                            edit.commit();
                        }
                        showAlert("Listo", "Se han actualizado tus preferencias");
                    }
                    else
                        onFailure(null, response);
                }
                catch (Exception e)
                {
                    onFailure(e, response);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(Throwable error, String content)
            {
                super.onFailure(error, content);
                // A parse error in onSuccess can arrive here after the dialog was already
                // cancelled.
                if(mProgressDialog.isShowing())
                    mProgressDialog.cancel();

                showAlert("Error", "Hubo un problema, por favor intenta m\u00e1s tarde");
            }
        });
    }

    /**
     * Opens the screen holding the key by simulating a click, with the preference's order as the
     * clicked position; it does nothing if no screen is found.
     */
    @SuppressWarnings("deprecation")
    private void openPreference(String key)
    {
        PreferenceScreen ps = findPreferenceScreenForPreference(key, null);
        if (ps != null)
            ps.onItemClick(null, null, findPreference(key).getOrder(), 0);
    }

    /**
     * baseText has no effect; the result comes entirely from Utils.sortedToString over the values.
     */
    public static String makeSummaryText(String baseText, Set<String> values)
    {
        return Utils.sortedToString(values);
    }

    /**
     * The alert has one OK button, which only dismisses it.
     */
    public void showAlert(String title, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
