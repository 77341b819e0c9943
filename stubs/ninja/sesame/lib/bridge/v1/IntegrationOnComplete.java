// Stand-in for the sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served:
// only the type that app.purchase.SesameBridgeState names.
package ninja.sesame.lib.bridge.v1;

public interface IntegrationOnComplete {
}
