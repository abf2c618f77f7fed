/*
 * Raw loader output: stages keyed by name plus diagnostics; hasErrors is true when any diagnostic
 * is an ERROR.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.StageDefinition;

import java.util.List;
import java.util.Map;

public record StageDefinitionLoadResult(
    Map<String, StageDefinition> stagesByName,
    List<LoadDiagnostic> diagnostics
) {

    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(LoadDiagnostic::isError);
    }
}
