/*
 * Hosts the signed-in screens: it reads the user id and name from the launching intent, then swaps
 * fragments into content_frame as drawer items are picked, passing the id to each. onCreate fixes
 * the order: open the database, build the drawer, show home, record the last login, then start an
 * update check. Sign-out blanks the stored userid and returns to LoginActivity, and a language
 * change restarts the activity with the same intent. A manual refresh shows a progress dialog
 * while it asks a background service to reload data, and onPause and hideProgress both dismiss
 * that dialog.
 */
package norsavio.com.uk.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import norsavio.com.uk.R;
import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.gpfservices.NorsaVioService;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.security.LocaleHelper;
import norsavio.com.uk.security.UpdateChecker;

/**
 * Receives drawer item clicks through onNavigationItemSelected, and update results through
 * showUpdateDialog.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, UpdateChecker.UpdateCallback {

    /**
     * Set to the fragment most recently placed in content_frame. Each show method replaces it.
     */
    Fragment currentFragment;
    /**
     * Taken from the "userid" extra and may be null. The screens receive it as an argument, and
     * requestRefresh splits it on '-'.
     */
    String userId;
    String userName;
    DatabaseHelper databaseHelper;
    /**
     * Writable handle opened once in onCreate. It is used here only to record the last login.
     */
    SQLiteDatabase database;
    /**
     * A new dialog is made on each showProgress call, so hideProgress and onPause only act on the
     * latest one.
     */
    private ProgressDialog progressDialog;
    /**
     * Keeps the last update dialog built by showUpdateDialog.
     */
    AlertDialog updateDialog;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        // The helper is obtained through getInstance and opened before any screen is shown, so the
        // database handle exists when updateLastLogin runs below.
        databaseHelper = DatabaseHelper.getInstance(MainActivity.this);
        database = databaseHelper.getWritableDatabase();
        // The layout must be set before findViewById, or the toolbar and drawer lookups return
        // null.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to whether the drawer is open.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Intent intent = getIntent();
        // Both extras are null when the intent lacks them. showHome then routes to login.
        userId = intent.getStringExtra("userid");
        userName = intent.getStringExtra("name");



        // If showHome sends the user to login, finish() does not stop this method, so
        // updateLastLogin and the update check still run.
        showHome();
        DatabaseHelper.updateLastLogin(userId, database);
        try{
            // Registers this activity as the callback, so an available update reaches
            // showUpdateDialog below.
            UpdateChecker.getInstance(this).setCallback(this).check();
        } catch (Exception ex){
            // Failures are stored as a Crashlytics custom key named after this class and are not
            // rethrown. Each later failure overwrites the same key.
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showHome(){
        try{
            // Home requires a non-empty name; an empty or missing name counts as signed out.
            if(userName != null && !userName.equals("")){
                currentFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("name", userName);
                // Home reads the id under the key "UserId", while the other screens get it under
                // "userid".
                bundle.putString("UserId", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // replace drops whatever fragment was in content_frame. Nothing is added to the
                // back stack, so Back leaves the activity instead of returning to the previous
                // screen.
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, userId);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, userName);
                // Each time home is shown, a SELECT_CONTENT event is logged with the user id and
                // name as item id and item name.
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            } else {
                // No user name, go back to login
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the first Back press, and only a closed drawer lets Back reach the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // The chosen action runs first, and then super is still called and its result returned.
        switch (id){
            case R.id.action_change_language:
                chooseLanguage();
                break;
            case R.id.action_signout:
                signOut();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void signOut(){
        try{
            // The preferences file name comes from CryptoUtil.prefsName, so this clears the same
            // store the app reads the id from elsewhere.
            SharedPreferences preferences = getSharedPreferences(CryptoUtil.prefsName, 0); // 0 - for private mode
            SharedPreferences.Editor editor = preferences.edit();
            // The id is overwritten with an empty string, not removed. commit writes
            // synchronously, so the cleared value is saved before LoginActivity starts.
            editor.putString("userid", "");
            editor.commit();
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // There is no default branch. An unknown id only closes the drawer.
        switch (id){
            case R.id.nav_home:
                showHome();
                break;
            case R.id.nav_summary:
                showSummary();
                break;
            case R.id.nav_account:
                showAccount();
                break;
            case R.id.nav_credit:
                showCredit();
                break;
            case R.id.nav_debit:
                showDebit();
                break;
            case R.id.nav_financial:
                showFinancial();
                break;
            case R.id.nav_missing:
                showMissing();
                break;
            case R.id.nav_manual_update:
                requestRefresh();
                break;
            case R.id.nav_rating:
                rateApp();
                break;
            case R.id.nav_share:
                shareApp();
                break;

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the navigation view.
        return true;
    }

    private void showAccount(){
        try{
            // Account needs a non-null, non-empty id. Otherwise it falls back to home, which may
            // in turn go to login.
            if(userId != null && !userId.equals("")){
                currentFragment = new AccountDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userid", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
            } else {
                showHome();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showSummary(){
        try{
            // Summary checks only for null, so an empty id is still passed to the fragment.
            // Financial, credit, missing and debit below follow the same pattern.
            if(userId != null){
                currentFragment = new SummaryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userid", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
            } else {
                showHome();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showFinancial(){
        try{
            if(userId != null){
                currentFragment = new FinancialDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userid", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
            } else {
                showHome();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showCredit(){
        try{
            if(userId != null){
                currentFragment = new CreditDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userid", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
            } else {
                showHome();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showMissing(){
        try{
            if(userId != null){
                currentFragment = new MissingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userid", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
            } else {
                showHome();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showDebit(){
        try{
            if(userId != null){
                currentFragment = new DebitDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userid", userId);
                currentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currentFragment);
                ft.commit();
            } else {
                showHome();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void requestRefresh(){
        // This task only hands the series and number to NorsaVioService. The refresh itself runs
        // in the service, so the toast reports that the request started, not that data arrived.
        class LoadDataTask  extends AsyncTask {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before doInBackground, so the dialog is up
                // before the service is asked.
                showProgress();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                try{
                    Intent startServiceIntent = new Intent(MainActivity.this, NorsaVioService.class);
                    // For an id like "A-123" the split gives series "A" and number "123", and any
                    // further parts are ignored. An id without '-' throws on index 1, and a null
                    // id throws on split; both are caught, so null is returned.
                    String[] gpfSeriesNumber = userId.split("-");
                    startServiceIntent.putExtra("GpfSeries", gpfSeriesNumber[0].toString());
                    startServiceIntent.putExtra("GpfNumber", gpfSeriesNumber[1].toString());
                    // The pin is always sent empty from here.
                    startServiceIntent.putExtra("GpfPin", "");

                    startService(startServiceIntent);
                    return true;
                } catch (Exception ex){
                    Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
                }
                // null: the service was not started, and onPostExecute shows no toast
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The dialog is hidden on both paths, whether or not the service was started.
                hideProgress();
                if (result != null)
                    Toast.makeText(MainActivity.this, getString(R.string.refresh_request_start_text), Toast.LENGTH_SHORT).show();
            }
        }
        // An AsyncTask instance can run only once, so each refresh request builds a new task.
        LoadDataTask task = new LoadDataTask();
        task.execute();
    }

    private void rateApp(){
        try{
            // The link is the store URL string with this app's package name appended.
            String appRatingUrl = getString(R.string.app_playstore_url) + getPackageName();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appRatingUrl));
            // NEW_TASK opens the store page in its own task, separate from this activity's.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void chooseLanguage(){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.text_heading_choose_language));
            // The position in this array must match the switch cases below: 0 is English and 1 is
            // Hindi.
            String[] languages = {getString(R.string.text_heading_language_english), getString(R.string.text_heading_language_hindi)};
            builder.setItems(languages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before setLanguage, which finishes and relaunches
                    // this activity.
                    dialog.dismiss();
                    switch (which){
                        case 0:
                            setLanguage("en");
                            break;
                        case 1:
                            setLanguage("hi");
                            break;
                    }
                }
            });
            builder.show();
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so every getString in this activity resolves through the
        // context LocaleHelper returns. The "en" argument is passed to it as given.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    private void setLanguage(String language){
        try{
            // An empty code is ignored.
            if(!language.equals("")) {
                LocaleHelper.setLocale(MainActivity.this, language);
                // After finish, starting the same intent restarts the activity with the same
                // userid and name extras, and attachBaseContext then applies the new locale.
                MainActivity.this.finish();
                startActivity(getIntent());
            }
        } catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void shareApp(){
        try{
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.invitation_title));
            // The shared text is the invitation message, a blank line, then the same store link
            // that rateApp builds.
            String text = getString(R.string.invitation_message) + "\n\n";
            text += getString(R.string.app_playstore_url) + getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void showUpdateDialog(final String url, final boolean mandatory) {
        try{
            updateDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.new_apk_title))
                    .setMessage(getString(R.string.new_apk_message))
                    .setPositiveButton(getString(R.string.new_apk_popup_update_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try{
                                // Opens the given url in a viewer activity. As with any
                                // AlertDialog button, the dialog closes after the click.
                                openUrl(url);
                            } catch (Exception ex){
                                Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
                            }
                        }
                    }).setNegativeButton(getString(R.string.new_apk_popup_cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try{
                                if (mandatory) {
                                    MainActivity.this.finish();
                                }
                            } catch (Exception ex){
                                Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
                            }
                        }
                    }).create();
            // setCancelable governs only Back and outside taps. The two buttons work either way.
            updateDialog.setCancelable(!mandatory);
            updateDialog.show();
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void openUrl(String url){
        try{
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // The progress dialog is dismissed when the activity pauses. A refresh that finishes
            // later then finds isShowing false in hideProgress and skips the dismiss.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void showProgress(){
        try{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            progressDialog.setCancelable(false);
            // A newly built dialog is not yet showing, so this always shows it.
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void hideProgress(){
        try{
            // The null check covers a hide that happens before any showProgress call.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Exception ex){
            Crashlytics.setString(MainActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

}
