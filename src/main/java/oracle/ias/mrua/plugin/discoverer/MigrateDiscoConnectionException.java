/*
 * Checked exception, so callers must catch it or declare it; each constructor passes its message
 * and cause unchanged to Exception.
 */
package oracle.ias.mrua.plugin.discoverer;

/**
 * MigrateDiscoConnectionException is the exception thrown by MigrateDiscoConnection
 * methods.
 */
public class MigrateDiscoConnectionException extends Exception {
    public MigrateDiscoConnectionException() {
    }

    public MigrateDiscoConnectionException(String message) {
        super (message);
    }

    /**
     * Used with a query-error message plus the SQLException, which getCause() then returns with
     * its own stack trace.
     */
    public MigrateDiscoConnectionException(String message, Throwable cause) {
        super (message, cause);
    }

    public MigrateDiscoConnectionException(Throwable cause) {
        super (cause);
    }
}
