// Stand-in for the Pendo SDK's setup callback type (the Pendo SDK and its servers can't be had here):
// the optional listener passed to Pendo.setup.
package sdk.pendo.io;

public interface PendoPhasesCallbackInterface {
}
