package app.report.xml;

//simple interface for callbacks from async data parsing operations
public interface ResultCallback {
    /**
     * Callers pass back the requestCode they were given, so one callback can tell its requests
     * apart.
     */
    public void onResult(Object result, int requestCode);
}
