/*
 * Holds process-wide mutable static state: a sorted name set, a flag that starts true, and a
 * completion listener that starts null.
 */
package app.purchase;

import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.lib.bridge.v1.IntegrationOnComplete;

public class SesameBridgeState {
    public static final Set<String> integrationNames = new TreeSet<>();
    public static boolean enabled = true;
    public static IntegrationOnComplete onCompleteListener = null;
}
