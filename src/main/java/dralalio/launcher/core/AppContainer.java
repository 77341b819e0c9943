package dralalio.launcher.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dralalio.launcher.dialog.DialogManager;
import dralalio.launcher.savesystem.Database;
import dralalio.launcher.savesystem.DatabaseProvider;
import dralalio.launcher.ui.HomeActivity;
import dralalio.launcher.notification.NotificationRepository;
import dralalio.launcher.weather.WeatherManager;
import app.purchase.ClockWidget;
import app.purchase.ConnectivityHelper;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Created once by LauncherApplication; creates each of the app's parts once and hands it out.
 * Its coroutines run on the main thread.
 */
public class AppContainer implements CoroutineScope {

    private final Context context;
    private final CoroutineContext coroutineContext = SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain());
    private final DialogManager dialogManager;
    private final Database database;
    private HomeActivity activity;

    // Notifications, clock, weather setup, connectivity (issue 7).
    private final SharedPreferences preferences;
    private final ActivityQueue activityQueue = new ActivityQueue(this);
    private final Permissions permissions = new Permissions(this);
    private final Features features = new Features();
    private final ClockSource clockSource = new ClockSource();
    private final ClockWidget clock;
    private final ConnectivityHelper connectivityHelper;
    private final NotificationRepository notificationRepository = new NotificationRepository();
    private final WeatherManager weatherManager = new WeatherManager(this);

    public AppContainer(Context context) {
        this.context = context;
        dialogManager = new DialogManager(this);
        database = DatabaseProvider.INSTANCE.createDatabase(context);
        // Issue 7: the clock reads the preferences and registers with the clock source.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        clock = new ClockWidget(this);
        clock.addListener(clockSource);
        connectivityHelper = new ConnectivityHelper(context);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return coroutineContext;
    }

    /** The home activity while it exists, else null. */
    public HomeActivity getActivity() {
        return activity;
    }

    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        activityQueue.onActivityChanged(activity);
    }

    public DialogManager dialogManager() {
        return dialogManager;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public Database database() {
        return database;
    }

    public Database getDatabase() {
        return database;
    }

    // Notifications, clock, weather setup, connectivity (issue 7).
    public Context context() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences sharedPreferences() {
        return preferences;
    }

    public ActivityQueue activityQueue() {
        return activityQueue;
    }

    public Permissions permissions() {
        return permissions;
    }

    public Features features() {
        return features;
    }

    public ClockSource getClockSource() {
        return clockSource;
    }

    /** Shows and hides the clock parts with the home screen, and ticks them with the clock. */
    public void registerLifecycle(ClockLifecycle lifecycle) {
        clockSource.register(lifecycle);
    }

    public void registerClockLifecycle(ClockLifecycle lifecycle) {
        registerLifecycle(lifecycle);
    }

    public ClockWidget clock() {
        return clock;
    }

    public ClockWidget getClock() {
        return clock;
    }

    public ConnectivityHelper connectivityHelper() {
        return connectivityHelper;
    }

    public ConnectivityHelper getConnectivityHelper() {
        return connectivityHelper;
    }

    public NotificationRepository notificationRepository() {
        return notificationRepository;
    }

    public NotificationRepository getNotificationRepository() {
        return notificationRepository;
    }

    public WeatherManager weatherManager() {
        return weatherManager;
    }

    public WeatherManager getWeatherManager() {
        return weatherManager;
    }
}
