package dralalio.launcher.core

// Other names that the files give the one container.
typealias AppComponent = AppContainer
typealias Launcher = AppContainer
typealias LauncherScope = AppContainer
