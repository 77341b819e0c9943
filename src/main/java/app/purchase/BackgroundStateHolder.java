package app.purchase;

/**
 * State of a view's background, as BackgroundTintDelegate.getBackgroundState() hands it out.
 */
class BackgroundStateHolder {
}
