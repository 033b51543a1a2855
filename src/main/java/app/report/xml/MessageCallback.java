/*
 * Callback interface that receives a String message through onMessage.
 */
package app.report.xml;

public interface MessageCallback {
    public void onMessage(String message);
}
