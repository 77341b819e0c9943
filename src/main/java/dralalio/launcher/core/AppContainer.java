package dralalio.launcher.core;

import android.content.Context;

import dralalio.launcher.dialog.DialogManager;
import dralalio.launcher.savesystem.Database;
import dralalio.launcher.savesystem.DatabaseProvider;
import dralalio.launcher.ui.HomeActivity;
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

    public AppContainer(Context context) {
        this.context = context;
        dialogManager = new DialogManager(this);
        database = DatabaseProvider.INSTANCE.createDatabase(context);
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
}
