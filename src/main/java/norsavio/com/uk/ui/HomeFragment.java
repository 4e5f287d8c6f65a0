/*
 * Shows the user's name and the app's last update time, and records a first timestamp when none is
 * stored for the user. onCreateView reads "name" and "UserId" from the arguments and looks up app
 * info for that id. It either reformats the stored LastUpdate value for display or, when the
 * lookup returns an empty map, inserts the current time. onViewCreated sets the activity title.
 */
package norsavio.com.uk.ui;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HomeFragment extends Fragment {

    // Database class objects.
    DatabaseHelper dbHelper;
    /**
     * Writable because onCreateView may insert the first app info row.
     */
    SQLiteDatabase database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Create database instance.
            dbHelper = DatabaseHelper.getInstance(getActivity());
            database = dbHelper.getWritableDatabase();

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_home, container, false);

            TextView usersName = view.findViewById(R.id.textViewUsersName);

            TextView appUpdateTime = view.findViewById(R.id.textViewAppLastUpdate);

            // Without arguments, the name and update text keep their layout defaults and nothing
            // is read or written.
            if (getArguments() != null) {
                usersName.setText(getArguments().getString("name"));
                String userId = getArguments().getString("UserId");

                // getting last update of app by using user id.
                HashMap<String, String> hashMap = DatabaseHelper.getAppInfo(userId, database);

                // A null map skips everything; an empty map means no row for this user yet and
                // leads to the insert below.
                if (hashMap != null) {
                    if (hashMap.size() > 0) {
                        // An empty LastUpdate value leaves the update text unset.
                        if (!hashMap.get("LastUpdate").toString().equals("")) {
                            try {
                                String stringDate = hashMap.get("LastUpdate").toString();
                                SimpleDateFormat defSdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                                SimpleDateFormat desSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
                                // Both patterns use hh with an a marker, a 12-hour clock with
                                // AM/PM, so the stored string must carry the marker; a value in
                                // another format throws a ParseException that is logged, and the
                                // text stays unset.
                                stringDate = desSdf.format(defSdf.parse(stringDate)).toString();
                                appUpdateTime.setText(getString(R.string.text_last_update) + " : " + stringDate);
                            } catch (Exception ex) {
                                Crashlytics.setString(HomeFragment.class.getSimpleName().toString(), ex.toString());
                            }
                        }
                    } else {
                        // inserting app last update in to database
                        try {
                            Date currentDate = new Date();
                            // The same pattern is used to parse at display time, so the value
                            // written here can be read back on a later visit.
                            SimpleDateFormat desSdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                            String stringDate = desSdf.format(currentDate);
                            // The current time is stored as both values; it is not shown now, so
                            // the update text appears only the next time the view is created.
                            DatabaseHelper.insertAppInfo(userId, stringDate, stringDate, database);
                        } catch (Exception ex) {
                            Crashlytics.setString(HomeFragment.class.getSimpleName().toString(), ex.toString());
                        }
                    }
                }
            }
            return view;
        } catch (Exception ex) {
            Crashlytics.setString(HomeFragment.class.getSimpleName().toString(), ex.toString());
            // Any exception outside the inner catches makes the fragment return no view.
            return null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getActivity().setTitle(getString(R.string.text_app_name));
        } catch (Exception ex) {
            Crashlytics.setString(HomeFragment.class.getSimpleName().toString(), ex.toString());
        }
    }
}
