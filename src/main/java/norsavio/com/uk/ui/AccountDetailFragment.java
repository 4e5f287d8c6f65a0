/*
 * Shows the current account's details: onCreateView reads the "userid" argument, passes the token
 * stored in shared preferences through CryptoUtil.decryptText, fetches the matching record with
 * DatabaseHelper.getLoginDetails and copies six of its fields into text views. A missing id, token
 * or record returns the inflated layout with those views left as the layout defines them.
 * Exceptions are caught at each nesting level and recorded as a Crashlytics key named after the
 * class. onViewCreated then sets the activity title.
 */
package norsavio.com.uk.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import norsavio.com.uk.R;
import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.security.CryptoUtil;

import java.util.HashMap;

public class AccountDetailFragment extends Fragment {
    /**
     * Assigned in each onCreateView call; the database handle is only used to pass to
     * getLoginDetails.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            dbHelper = DatabaseHelper.getInstance(getActivity());
            database = dbHelper.getWritableDatabase();
            View fragmentView = inflater.inflate(R.layout.fragment_account_detail, container, false);
            TextView userName = fragmentView.findViewById(R.id.textViewUserName);
            TextView gpfSeries = fragmentView.findViewById(R.id.textViewGpfSeries);
            TextView gpfNumber = fragmentView.findViewById(R.id.textViewGpfNumber);
            TextView gpfPin = fragmentView.findViewById(R.id.textViewGpfPin);
            TextView treasury = fragmentView.findViewById(R.id.textViewTreasury);
            TextView ddo = fragmentView.findViewById(R.id.textViewDdo);

            // Without arguments or a usable user id, the layout is returned unfilled instead of
            // failing.
            if(getArguments() != null) {
                String userId = getArguments().getString("userid");
                if (userId == null || userId.equals("")) {
                    return fragmentView;
                } else {
                    try
                    {
                        SharedPreferences settings = getActivity().getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE);
                        // The key is the letter k followed by CryptoUtil.androidId, which
                        // SplashActivity.onCreate assigns; SplashActivity uses the same key for
                        // this value.
                        String token = new CryptoUtil().decryptText(settings.getString(CryptoUtil.tokenKey, ""), "k" + CryptoUtil.androidId);
                        if (token.equals("") || token == null) {
                            return fragmentView;
                        }
                        // Unlike the getLoginName call in SplashActivity, imei and
                        // androidId are passed here as stored, without a prefix or trimming.
                        HashMap<String, String> userInfo = DatabaseHelper.getLoginDetails(userId.trim(), token, CryptoUtil.imei, CryptoUtil.androidId, database);
                        // A null map and an empty map both leave the fields blank; only a
                        // non-empty map is read.
                        if (userInfo == null)
                        {
                            return fragmentView;
                        }
                        if (userInfo.size() > 0) {
                            try
                            {
                                // Keys are read in this fixed order, and a missing key makes get
                                // return null so toString throws; for example, with no "Name"
                                // entry, GPF number and series are filled but name, PIN, DDO and
                                // treasury stay blank.
                                gpfNumber.setText(userInfo.get("GpfNo").toString());
                                gpfSeries.setText(userInfo.get("GpfSeries").toString());
                                userName.setText(userInfo.get("Name").toString());
                                gpfPin.setText(userInfo.get("GpfPin").toString());
                                ddo.setText(userInfo.get("DDO").toString());
                                treasury.setText(userInfo.get("Treasury").toString());
                            }
                            catch (Exception ex)
                            {
                                // Logged rather than rethrown, so the partly filled view is still
                                // returned below.
                                Crashlytics.setString(AccountDetailFragment.class.getSimpleName().toString(),ex.toString());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Crashlytics.setString(AccountDetailFragment.class.getSimpleName().toString(),ex.toString());
                    }
                }
            }
            return fragmentView;
        }
        catch (Exception ex)
       {
           // Reached when getting the database, inflating or finding the views throws; returning
           // null leaves the fragment without a view.
           Crashlytics.setString(AccountDetailFragment.class.getSimpleName().toString(),ex.toString());
       }
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Runs once the view exists; a failure to reach the activity or the string is only
            // logged.
            getActivity().setTitle(getString(R.string.navigation_account_detail));
        } catch (Exception ex) {
            Crashlytics.setString(AccountDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }
}
