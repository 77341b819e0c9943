package dralalio.launcher.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;

import app.purchase.Analytics;
import app.purchase.AppLauncher;
import app.purchase.AppManager;
import app.purchase.AppsProvider;
import app.purchase.Editor;
import app.purchase.ItemLauncher;
import app.purchase.Navigator;
import app.purchase.UserHandleChecker;
import common.ActivityHost;
import common.LauncherStorage;
import dralalio.launcher.icon.CustomIconStore;
import dralalio.launcher.icon.IconLoadingState;
import dralalio.launcher.icon.IconManager;
import dralalio.launcher.icon.IconSelectionNotifier;
import dralalio.launcher.scrollbar.ScrollbarState;
import dralalio.launcher.text.CustomFontController;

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
    private final ActivityQueue activityQueue = new ActivityQueue(this);
    private final Permissions permissions = new Permissions(this);
    private final Features features = new Features();
    private final ClockSource clockSource = new ClockSource();
    private final ClockWidget clock;
    private final ConnectivityHelper connectivityHelper;
    private final NotificationRepository notificationRepository = new NotificationRepository();
    private final WeatherManager weatherManager = new WeatherManager(this);

    // Items (issue 6): preferences, users, icons, the apps provider and app tracking, launching, menu targets.
    private final SharedPreferences preferences;
    private final UserHandleChecker userHelper;
    private final IconManager iconManager;
    private final AppsProvider appsProvider;
    private final AppManager appManager;
    private final ItemLauncher itemLauncher = new ItemLauncher();
    private final AppLauncher appLauncher;
    private final Navigator navigator;
    private final Analytics analytics = new Analytics();
    private final Editor editor = new Editor();
    private final ScrollbarState scrollbar = new ScrollbarState();

    // Icons, custom icons and fonts (issue 8).
    private final TaskQueue taskQueue = new TaskQueue(this);
    private final IconLoadingState iconLoadingState = new IconLoadingState();
    private final IconSelectionNotifier iconSelectionNotifier = new IconSelectionNotifier();
    private final CustomIconStore customIconStore = new CustomIconStore(this);
    private final ActivityHost activityHost = new ActivityHost(this);
    /** Unpaid until issue 9's billing joins: then its pro status answers. */
    private final LauncherStorage launcherStorage = new LauncherStorage(() -> false);
    private final CustomFontController fontController;

    public AppContainer(Context context) {
        this.context = context;
        dialogManager = new DialogManager(this);
        database = DatabaseProvider.INSTANCE.createDatabase(context);
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Issue 7: the clock reads the preferences and registers with the clock source.
        clock = new ClockWidget(this);
        clock.addListener(clockSource);
        connectivityHelper = new ConnectivityHelper(context);

        // Items (issue 6)
        userHelper = new UserHandleChecker(context);
        iconManager = new IconManager(context, preferences, userHelper);
        appsProvider = new AppsProvider(this);
        appManager = new AppManager(this, appsProvider);
        appLauncher = new AppLauncher(context.getSystemService(LauncherApps.class));
        navigator = new Navigator(this);
        appManager.start();

        // Icons, custom icons and fonts (issue 8): a changed system icon shape builds the icons anew;
        // the fonts are read, the legacy font file moved first.
        iconManager.reinitializeIconsIfAdaptiveShapeChanged(this);
        fontController = new CustomFontController(context, preferences, launcherStorage, activityHost);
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

    // Items (issue 6)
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

    public UserHandleChecker userHelper() {
        return userHelper;
    }

    public IconManager getIconManager() {
        return iconManager;
    }

    public IconManager iconManager() {
        return iconManager;
    }

    /** The apps provider is also the app list. */
    public AppsProvider getAppsProvider() {
        return appsProvider;
    }

    public AppsProvider getAppList() {
        return appsProvider;
    }

    public AppManager getAppManager() {
        return appManager;
    }

    public ItemLauncher getItemLauncher() {
        return itemLauncher;
    }

    public AppLauncher appLauncher() {
        return appLauncher;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public Editor getEditor() {
        return editor;
    }

    public ScrollbarState getScrollbar() {
        return scrollbar;
    }

    // Icons, custom icons and fonts (issue 8)
    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public IconLoadingState getIconLoadingState() {
        return iconLoadingState;
    }

    public IconSelectionNotifier getIconSelectionNotifier() {
        return iconSelectionNotifier;
    }

    public CustomIconStore getCustomIconStore() {
        return customIconStore;
    }

    public ActivityHost getActivityHost() {
        return activityHost;
    }

    public LauncherStorage getLauncherStorage() {
        return launcherStorage;
    }

    public CustomFontController getFontController() {
        return fontController;
    }

    public CustomFontController fontController() {
        return fontController;
    }
}
