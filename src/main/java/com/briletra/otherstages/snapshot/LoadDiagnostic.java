/*
 * Immutable message from stage loading or validation, tagged with a severity and a source; each
 * factory fixes the severity, and only ERROR counts toward hasErrors and blocking a snapshot.
 */
package com.briletra.otherstages.snapshot;

public record LoadDiagnostic(LoadDiagnostic.Severity severity, String source, String message) {

    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    public static LoadDiagnostic info(String source, String message) {
        return new LoadDiagnostic(Severity.INFO, source, message);
    }

    public static LoadDiagnostic warning(String source, String message) {
        return new LoadDiagnostic(Severity.WARNING, source, message);
    }

    public static LoadDiagnostic error(String source, String message) {
        return new LoadDiagnostic(Severity.ERROR, source, message);
    }

    public boolean isError() {
        return severity == Severity.ERROR;
    }
}
