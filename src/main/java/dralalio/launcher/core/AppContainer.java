/*
 * Builds each of the app's parts once and hands them out through getters; some getters return one
 * object under two or three names. Parts built in field initializers get this before the
 * constructor body runs. The body then builds the parts that need others already made, in
 * dependency order, and registers listeners only once what they touch exists. The home and
 * foreground activities are set from outside, and setting the home activity runs the work queued
 * for it. As a coroutine scope, its jobs run on the main dispatcher under a parentless supervisor
 * job.
 */
package dralalio.launcher.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;

import app.purchase.Analytics;
import app.purchase.AppLauncher;
import app.purchase.AppManager;
import app.purchase.AppsProvider;
import app.purchase.AppScope;
import app.purchase.ContextualProfilesManager;
import app.purchase.Editor;
import app.purchase.ItemLauncher;
import app.purchase.Navigator;
import app.purchase.ProfileData;
import app.purchase.UserHandleChecker;
import common.ActivityHost;
import common.LauncherStorage;
import dralalio.launcher.icon.CustomIconStore;
import dralalio.launcher.icon.IconLoadingState;
import dralalio.launcher.icon.IconManager;
import dralalio.launcher.icon.IconSelectionNotifier;
import dralalio.launcher.scrollbar.ScrollbarState;
import dralalio.launcher.text.CustomFontController;

import java.util.ArrayList;
import java.util.List;

import app.purchase.BillingManager;
import app.purchase.OnboardingFlags;
import app.purchase.ProStatus;
import app.purchase.RemoteConfig;
import app.purchase.ThemeState;
import app.purchase.ThemingManager;
import app.purchase.TipRegistry;
import app.purchase.UpdateTipProvider;
import kotlinx.serialization.json.Json;

import dralalio.launcher.dialog.DialogManager;
import dralalio.launcher.savesystem.Database;
import dralalio.launcher.savesystem.DatabaseProvider;
import dralalio.launcher.ui.HomeActivity;
import dralalio.launcher.notification.NotificationRepository;
import dralalio.launcher.weather.WeatherManager;
import dralalio.launcher.widget.WidgetHost;
import app.purchase.ClockWidget;
import app.purchase.ConnectivityHelper;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import app.purchase.AppGroups;
import app.purchase.AppIconCache;
import app.purchase.AppRepository;
import app.purchase.DragController;
import app.purchase.EventBus;
import app.purchase.FavoritesLayout;
import app.purchase.HomeLayout;
import app.purchase.IdleTracker;
import app.purchase.MediaPlayerState;
import app.purchase.Overlays;
import app.purchase.PageListController;
import app.purchase.RootView;
import app.purchase.ScreenController;
import app.purchase.ScreenHost;
import app.purchase.ShortcutHelper;
import app.purchase.TipManager;
import app.purchase.UiEvents;
import dralalio.launcher.search.Workspace;
import dralalio.launcher.util.DecorViewProvider;
import kotlin.jvm.functions.Function0;

/**
 * Created once by LauncherApplication; creates each of the app's parts once and hands it out.
 * Its coroutines run on the main thread.
 */
public class AppContainer implements CoroutineScope {

    private final Context context;
    /**
     * A SupervisorJob with no parent: a failing child is not passed up, and it cancels neither its
     * siblings nor the scope. Dispatchers.Main puts any coroutine started without its own
     * dispatcher on the main thread.
     */
    private final CoroutineContext coroutineContext = SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain());
    private final DialogManager dialogManager;
    private final Database database;
    /**
     * Not final: setActivity changes it, and it is null while no home activity is set.
     */
    private HomeActivity activity;

    // Notifications, clock, weather setup, connectivity.
    private final ActivityQueue activityQueue = new ActivityQueue(this);
    /**
     * Field initializers like this one run in declaration order before the constructor body. A
     * part given this here therefore sees getters such as getPreferences, getDatabase or
     * getAppManager return null until the body has set them.
     */
    private final Permissions permissions = new Permissions(this);
    private final Features features = new Features();
    private final ClockSource clockSource = new ClockSource();
    private final ClockWidget clock;
    private final ConnectivityHelper connectivityHelper;
    private final NotificationRepository notificationRepository = new NotificationRepository();
    private final WeatherManager weatherManager = new WeatherManager(this);

    // Items: preferences, users, icons, the apps provider and app tracking, launching, menu targets.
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

    // Home screen, app drawer and the main list.
    private final ScreenHost screenHost = new ScreenHost(this);
    private final TipManager tipManager = new TipManager();
    private final IdleTracker idleTracker = new IdleTracker();
    private final Overlays overlays = new Overlays(this);
    private final MediaPlayerState mediaPlayerState = new MediaPlayerState();
    private final ScreenController screenController = new ScreenController(this);
    private final UiEvents events = new UiEvents();
    private final EventBus eventBus = new EventBus();
    private final DragController dragController = new DragController();
    private final AppIconCache iconCache = new AppIconCache(this);
    private final ShortcutHelper shortcutHelper = new ShortcutHelper();
    private final RootView rootView = new RootView(this);
    private final Workspace workspace = new Workspace();
    /**
     * These five fields are not final, but only the constructor assigns them; their getters return
     * null until it has.
     */
    private AppGroups appGroups;
    private AppRepository appRepository;
    private FavoritesLayout favoritesLayout;
    private HomeLayout homeLayout;
    private PageListController pageListController;
    /** The home screen's labels follow HIDE_DESKTOP_LABELS. */
    private final SharedPreferences.OnSharedPreferenceChangeListener labelsListener = (prefs, key) -> {
        // The literal goes first in equals, so a null key gives false instead of throwing.
        if ("dralalio.launcher.key.HIDE_DESKTOP_LABELS".equals(key)) {
            pageListController.getHomeScreen().loadDesktopLabelsPref(true);
        }
    };

    // Home widget: the app-widget host, which holds the home widget, and the layout measures it reads.
    private final WidgetHost homeHost;
    private final LayoutMetrics layout;

    // Contextual profiles: the pages over the home activity, the profiles' items, the manager.
    private final AppScope appScope = new AppScope(this);
    private final ProfileData.Loader profileData = new ProfileData.Loader(this);
    private final ContextualProfilesManager contextualProfilesManager;

    // Icons, custom icons and fonts.
    private final TaskQueue taskQueue = new TaskQueue(this);
    private final IconLoadingState iconLoadingState = new IconLoadingState();
    private final IconSelectionNotifier iconSelectionNotifier = new IconSelectionNotifier();
    private final CustomIconStore customIconStore = new CustomIconStore(this);
    private final ActivityHost activityHost = new ActivityHost(this);
    /** The licence is the billing's pro status. */
    private final LauncherStorage launcherStorage = new LauncherStorage(() -> proStatus().isPro());
    private final CustomFontController fontController;

    public AppContainer(Context context) {
        // Set first, because every step below reads context.
        this.context = context;
        dialogManager = new DialogManager(this);
        database = DatabaseProvider.INSTANCE.createDatabase(context);
        // The package name plus "_preferences" in private mode is the file that
        // PreferenceManager's default preferences use, so both ways of opening them reach the same
        // settings.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The clock reads the preferences and registers with the clock source.
        clock = new ClockWidget(this);
        clock.addListener(clockSource);
        connectivityHelper = new ConnectivityHelper(context);

        // Items
        userHelper = new UserHandleChecker(context);
        // Takes the preferences and the user checker, so both are built before it.
        iconManager = new IconManager(context, preferences, userHelper);
        appsProvider = new AppsProvider(this);
        // Takes the apps provider built just before it.
        appManager = new AppManager(this, appsProvider);
        appLauncher = new AppLauncher(context.getSystemService(LauncherApps.class));
        navigator = new Navigator(this);
        // Started only after the launcher, the navigator and the providers it was built with
        // exist.
        appManager.start();

        // Home widget
        homeHost = new WidgetHost(this);
        layout = new LayoutMetrics(context);

        // Purchase, theming, tips, onboarding and settings
        remoteConfig = new RemoteConfig(context);
        // Billing comes before pro status and the onboarding flags, which take billing or its
        // config.
        billingManager = new BillingManager(this);
        // The licence lambda in launcherStorage, built in a field initializer, reads proStatus
        // only when called, so isPro must not be asked before this line runs.
        proStatus = new ProStatus(billingManager);
        onboardingFlags = new OnboardingFlags(preferences, billingManager.getConfig());
        tipRegistry = new TipRegistry(this);
        new UpdateTipProvider(this);
        themingManager = ThemingManager.Companion.create(this);
        themingManager.loadWallpaper(false);

        // Contextual profiles, after the app manager, which watches the automation apps for it.
        contextualProfilesManager = new ContextualProfilesManager(this);

        // Home screen, app drawer and the main list: the groups follow the apps before
        // the screens do (apps load once the constructor has run), and the list starts with its screens.
        appGroups = new AppGroups(this);
        // The groups listen to both the apps provider and the idle tracker, and they are
        // registered before the page list controller is built.
        appsProvider.addListener(appGroups);
        idleTracker.addListener(appGroups);
        appRepository = new AppRepository(appsProvider);
        favoritesLayout = new FavoritesLayout(context, preferences);
        homeLayout = new HomeLayout(favoritesLayout);
        // initialize runs right after construction, once the groups, the repository and both
        // layouts exist.
        pageListController = new PageListController(this);
        pageListController.initialize();
        // The stored home widget comes back.
        homeHost.getHomeWidget().load();
        // Registered only after pageListController is set, because the listener reads it. The
        // listener is kept in a field because SharedPreferences holds its change listeners weakly.
        preferences.registerOnSharedPreferenceChangeListener(labelsListener);
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE. It
        // opens the favourites selection with this container.
        editor.setOnEditMode(() -> {
            app.purchase.SelectFavoritesScreen.Companion.open(this);
            return kotlin.Unit.INSTANCE;
        });

        // Icons, custom icons and fonts: a changed system icon shape builds the icons anew;
        // the fonts are read, the legacy font file moved first.
        iconManager.reinitializeIconsIfAdaptiveShapeChanged(this);
        // Built last. It takes the launcher storage, whose licence reads proStatus, and the
        // activity host; both can be used by now.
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
        // The field is set before the queue runs, so queued work that calls getActivity sees the
        // new activity. For example, a block queued by runWhenReady while no activity was set runs
        // here with a weak reference to the new one. A null clears the field and leaves the queue
        // alone, and queued blocks wait for the next non-null activity.
        this.activity = activity;
        activityQueue.onActivityChanged(activity);
    }

    /**
     * Same instance as getDialogManager.
     */
    public DialogManager dialogManager() {
        return dialogManager;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    /**
     * Same instance as getDatabase.
     */
    public Database database() {
        return database;
    }

    public Database getDatabase() {
        return database;
    }

    // Notifications, clock, weather setup, connectivity.
    public Context context() {
        return context;
    }

    // Purchase, theming, tips, onboarding and settings
    private final RemoteConfig remoteConfig;
    /**
     * Except themeState, these fields are assigned in the constructor. The constructor runs after
     * every field initializer, wherever the fields appear in the class.
     */
    private final BillingManager billingManager;
    private final ProStatus proStatus;
    private final OnboardingFlags onboardingFlags;
    private final ThemeState themeState = new ThemeState();
    private final TipRegistry tipRegistry;
    private final ThemingManager themingManager;
    private Activity foregroundActivity;

    /**
     * Returns this container itself.
     */
    public AppContainer getAppContainer() {
        return this;
    }

    // Items
    public SharedPreferences getPreferences() {
        // getPreferences, sharedPreferences and getPrefs all return the one preferences object.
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

    /**
     * Only forwards to registerLifecycle.
     */
    public void registerClockLifecycle(ClockLifecycle lifecycle) {
        registerLifecycle(lifecycle);
    }

    public ClockWidget getClock() {
        return clock;

    }

    public RemoteConfig remoteConfig() {
        return remoteConfig;
    }

    /**
     * Same instance as getConnectivityHelper.
     */
    public ConnectivityHelper connectivityHelper() {
        return connectivityHelper;
    }

    public ConnectivityHelper getConnectivityHelper() {
        return connectivityHelper;
    }

    public NotificationRepository getNotificationRepository() {
        return notificationRepository;
    }

    /**
     * Same instance as getWeatherManager.
     */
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

    /** The apps provider is also the app list. */
    public AppsProvider getAppsProvider() {
        return appsProvider;
    }

    /**
     * Same object as getAppsProvider and getItemRepository.
     */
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

    // Home screen, app drawer and the main list
    public PageListController getPageListController() {
        return pageListController;
    }

    public ScreenHost getScreenHost() {
        return screenHost;
    }

    /** The list's scrollbar scrolls the list through the screen host. */
    public ScreenHost getScrollManager() {
        return screenHost;
    }

    public AppGroups getAppGroups() {
        return appGroups;
    }

    public AppRepository getAppRepository() {
        return appRepository;
    }

    public TipManager getTipManager() {
        return tipManager;
    }

    public IdleTracker getIdleTracker() {
        return idleTracker;
    }

    public FavoritesLayout getFavoritesLayout() {
        return favoritesLayout;
    }

    public HomeLayout getHomeLayout() {
        return homeLayout;
    }

    public Overlays getOverlays() {
        return overlays;
    }

    public MediaPlayerState getMediaPlayerState() {
        return mediaPlayerState;
    }

    public ScreenController getScreenController() {
        return screenController;
    }

    public UiEvents getEvents() {
        return events;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public DragController getDragController() {
        return dragController;
    }

    public AppIconCache getIconCache() {
        return iconCache;
    }

    /**
     * Same cache as getIconCache.
     */
    public AppIconCache getDataLoader() {
        return iconCache;
    }

    public ShortcutHelper getShortcutHelper() {
        return shortcutHelper;
    }

    public RootView getRootView() {
        return rootView;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public SharedPreferences getPrefs() {
        return preferences;
    }

    /**
     * Read from the context on each call rather than stored.
     */
    public Resources getResources() {
        return context.getResources();
    }

    public DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /** The home window's decor view, for the status bar gestures. */
    public Function0<View> getDecorViewProvider() {
        // Builds a new provider on each call, with the activity field as it is at that moment;
        // that is null when no home activity is set.
        return new DecorViewProvider(activity);
    }

    // Home widget
    public WidgetHost getHomeHost() {
        return homeHost;
    }

    public LayoutMetrics getLayout() {
        return layout;

    }

    // Purchase, theming, tips, onboarding and settings
    public BillingManager billingManager() {
        // Same instance as getBillingManager.
        return billingManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public ProStatus proStatus() {
        return proStatus;
    }

    /**
     * The library's shared default Json configuration, not one built for this container.
     */
    public Json json() {
        return Json.Default;
    }

    /**
     * Same instance as getAnalytics.
     */
    public Analytics analytics() {
        return analytics;
    }

    public OnboardingFlags getOnboardingFlags() {
        return onboardingFlags;
    }

    public ThemeState getThemeState() {
        return themeState;
    }

    public TipRegistry getTipRegistry() {
        return tipRegistry;
    }

    public ThemingManager getThemingManager() {
        return themingManager;
    }

    /** The activity in front that dialogs are shown over, when it isn't the home activity. */
    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    public void setForegroundActivity(Activity activity) {
        // Stores whatever is passed, null included; nothing else in this class changes it.
        foregroundActivity = activity;
    }

    // Contextual profiles
    public AppScope getAppScope() {
        return appScope;
    }

    /** The app manager watches the automation apps. */
    public AppManager getPluginMonitor() {
        return appManager;
    }

    /** The apps provider holds the items that profiles name. */
    public AppsProvider getItemRepository() {
        return appsProvider;
    }

    public ProfileData.Loader getProfileData() {
        return profileData;
    }

    public ContextualProfilesManager getContextualProfilesManager() {
        return contextualProfilesManager;
    }

    // Icons, custom icons and fonts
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
        // Its licence reads proStatus on each isPro call rather than keeping a value.
        return launcherStorage;
    }

    public CustomFontController getFontController() {
        return fontController;
    }
}
