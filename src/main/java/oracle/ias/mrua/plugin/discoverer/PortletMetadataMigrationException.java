/*
 * Checked exception, so callers must catch it or declare it; each constructor passes its message
 * and cause unchanged to Exception.
 */
package oracle.ias.mrua.plugin.discoverer;

/**
 * PortletMetadataMigrationException is the exception thrown by PortletMetadataMigration
 * methods.
 */
public class PortletMetadataMigrationException extends Exception {
    public PortletMetadataMigrationException() {
    }

    public PortletMetadataMigrationException(String message) {
        super (message);
    }

    /**
     * With this form getCause() returns the wrapped throwable, so the failure's own stack trace is
     * kept.
     */
    public PortletMetadataMigrationException(String message, Throwable cause) {
        super (message, cause);
    }

    public PortletMetadataMigrationException(Throwable cause) {
        super (cause);
    }
}
