/*
 * Process-wide singleton that drives a signed-in session for MainActivity. begin stores and
 * persists the credentials and shows the main screen. resume refreshes a session, or ends it when
 * the credentials were never persisted. pause and end flush state through PersistenceManager, and
 * end then closes the objects registered with CloseManager. All background work goes to one
 * single-thread executor, so uploads, reminder rebuilds and persistence or close runs happen
 * strictly in submission order, while a Handler delays starting and stopping AppService by 4
 * seconds.
 */
package com.ralratra.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.main.MainFragment;
import com.ralratra.preliminary.LogInFragment;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionInformationProvider;
import com.ralratra.provider.web.UploadStateProvider;
import com.ralratra.service.AppService;
import com.ralratra.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSession {
    /**
     * Uploads a resumption time only when it falls in a different local calendar hour than the
     * last successfully uploaded one, so the server gets at most about one update per hour.
     */
    private class AppSessionResumptionTimeUpdatingRunnable implements Runnable {
        private int resumptionTime;

        public AppSessionResumptionTimeUpdatingRunnable(int resumptionTime) {
            this.resumptionTime = resumptionTime;
        }

        @Override
        public void run() {
            UploadStateProvider uploadStateProvider = UploadStateProvider.getInstance(applicationContext);
            boolean appSessionResumptionTimeUpdateNeeded = false;

            Calendar resumptionTimeCalendar = Calendar.getInstance();
            // The cast to long comes before multiplying by 1000; a seconds value such as
            // 1,500,000,000 times 1000 would overflow int.
            resumptionTimeCalendar.setTimeInMillis((long) resumptionTime * 1000);

            Calendar appSessionResumptionTimeUpdateTimeCalendar = Calendar.getInstance();
            appSessionResumptionTimeUpdateTimeCalendar
                    .setTimeInMillis((long) uploadStateProvider.getLastUploadedAppSessionResumptionTime() * 1000);

            // Compares year, month, date and hour in the default time zone, e.g. last upload 10:59
            // and now 11:01 the same day differ in hour and upload, while 10:05 and 10:55 do not.
            if (resumptionTimeCalendar.get(Calendar.YEAR) != appSessionResumptionTimeUpdateTimeCalendar.get(Calendar.YEAR))
                appSessionResumptionTimeUpdateNeeded = true;
            else if (resumptionTimeCalendar.get(Calendar.MONTH) != appSessionResumptionTimeUpdateTimeCalendar.get(Calendar.MONTH))
                appSessionResumptionTimeUpdateNeeded = true;
            else if (resumptionTimeCalendar.get(Calendar.DATE) != appSessionResumptionTimeUpdateTimeCalendar.get(Calendar.DATE))
                appSessionResumptionTimeUpdateNeeded = true;
            else if (resumptionTimeCalendar.get(Calendar.HOUR_OF_DAY) != appSessionResumptionTimeUpdateTimeCalendar
                    .get(Calendar.HOUR_OF_DAY))
                appSessionResumptionTimeUpdateNeeded = true;
            if (appSessionResumptionTimeUpdateNeeded) {
                AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                        .getInstance(applicationContext);
                List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
                urlParameters.add(new Pair<String, String>("a_u_i", "" + authorizationInformationProvider.getAuthorizedUserId()));
                urlParameters.add(new Pair<String, String>("a_t", authorizationInformationProvider.getAuthorizationToken()));
                urlParameters.add(new Pair<String, String>("c_u_t", "" + resumptionTime));
                HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                JSONObject jsonObject = httpRequestHelper.makeHttpRequest("set_app_session_resumption_time.php", "GET",
                        urlParameters);
                // A null response leaves the last uploaded time unchanged, so the next resume in
                // that hour tries again.
                if (jsonObject != null)
                    try {
                        int serverResponseCode = jsonObject.getInt("s_r_c");
                        // Only response code 0 counts as success; any other code or a parse error
                        // leaves the stored time as it was.
                        if (serverResponseCode == 0)
                            uploadStateProvider.setLastUploadedAppSessionResumptionTime(resumptionTime);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
            }
        }
    }

    private static AppSession instance;

    private Context applicationContext;
    private Handler handler;
    private ExecutorService executorService;

    /**
     * The first caller's context is kept; the argument of later calls is ignored.
     */
    public static synchronized AppSession getInstance(Context applicationContext) {
        if (instance == null)
            instance = new AppSession(applicationContext);

        return instance;
    }

    public void begin(String login, int authorizedUserId, String authorizationToken, MainActivity mainActivity) {
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                .getInstance(applicationContext);
        setAuthorizationInformation(authorizationInformationProvider, login, authorizedUserId, authorizationToken);
        // Written at once, since resume ends a session whose credentials are not stored yet, and
        // the executor may still be busy with earlier uploads when the next resume comes.
        authorizationInformationProvider.persist();

        // The back stack is cleared so the main fragment is the only screen left.
        showFragment(mainActivity, new MainFragment(), "main");

        setAppSessionResumptionTime();

        // The Handler is bound to the looper of the thread that first called getInstance, so that
        // first call must come from a looper thread such as the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent startServiceIntent = new Intent(applicationContext, AppService.class);
                applicationContext.startService(startServiceIntent);
            }
        }, 4000);

        remakeReminders();
    }

    public void resume(MainActivity mainActivity) {
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                .getInstance(applicationContext);
        // A session whose authorization is not persisted is ended instead of resumed. The service
        // is started again in case it was stopped (e.g. by an app update); a running one goes on.
        // Reminders are made again, so this process can cancel those made by an earlier one.
        if (authorizationInformationProvider.isPersisted()) {
            setAppSessionResumptionTime();
            applicationContext.startService(new Intent(applicationContext, AppService.class));
            remakeReminders();
        } else
            end(mainActivity);
    }

    /**
     * The resumed flag is cleared at once, while persistence runs on the executor after any
     * uploads or reminder rebuilds already queued.
     */
    public void pause() {
        AppSessionResumptionInformationProvider appSessionResumptionInformationProvider = AppSessionResumptionInformationProvider
                .getInstance(applicationContext);
        appSessionResumptionInformationProvider.setResumed(false);

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                PersistenceManager persistenceManager = PersistenceManager.getInstance();
                persistenceManager.manage();
            }
        });
    }

    /**
     * Credentials are reset to "", 0 and "" in memory; unlike begin, no persist call follows here
     * directly.
     */
    public void end(MainActivity mainActivity) {
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                .getInstance(applicationContext);
        setAuthorizationInformation(authorizationInformationProvider, "", 0, "");

        showFragment(mainActivity, new LogInFragment(), "logIn");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent stopServiceIntent = new Intent(applicationContext, AppService.class);
                applicationContext.stopService(stopServiceIntent);
            }
        }, 4000);

        // Persistence runs before CloseManager, so state is written before the registered objects
        // close. Once DatabaseHelper and ReminderHelper close, their cached instances are dropped,
        // so the next session builds fresh ones for its user.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                PersistenceManager persistenceManager = PersistenceManager.getInstance();
                persistenceManager.manage();

                CloseManager closeManager = CloseManager.getInstance();
                closeManager.manage();
            }
        });
    }

    private AppSession(Context context) {
        // Only the application context is kept, so the singleton holds no reference to an
        // activity.
        applicationContext = context.getApplicationContext();
        handler = new Handler();
        executorService = Executors.newSingleThreadExecutor();
    }

    private void setAuthorizationInformation(AuthorizationInformationProvider authorizationInformationProvider, String login,
            int authorizedUserId, String authorizationToken) {
        authorizationInformationProvider.setLogin(login);
        authorizationInformationProvider.setAuthorizedUserId(authorizedUserId);
        authorizationInformationProvider.setAuthorizationToken(authorizationToken);
    }

    /**
     * The resumed flag and time are stored synchronously, so readers see them at once, while the
     * server upload is queued on the executor.
     */
    private void setAppSessionResumptionTime() {
        int resumptionTime = TimeUtils.currentSecondsUTC();
        AppSessionResumptionInformationProvider appSessionResumptionInformationProvider = AppSessionResumptionInformationProvider
                .getInstance(applicationContext);
        appSessionResumptionInformationProvider.setResumed(true);
        appSessionResumptionInformationProvider.setResumptionTime(resumptionTime);

        executorService.execute(new AppSessionResumptionTimeUpdatingRunnable(resumptionTime));
    }

    /**
     * The enabled check runs on the executor too, reading the authorized user's settings as they
     * stand when the task runs.
     */
    private void remakeReminders() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                ReminderHelper reminderHelper = ReminderHelper.getInstance(applicationContext);
                if (reminderHelper.isRemindersEnabled())
                    reminderHelper.remakeReminders();
            }
        });
    }

    private void showFragment(MainActivity mainActivity, Fragment fragment, String tag) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so
        // Back cannot return to screens of the previous state.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mainActivity.showFragment(fragment, tag);
    }
}
