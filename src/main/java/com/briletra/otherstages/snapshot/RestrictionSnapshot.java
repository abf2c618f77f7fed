/*
 * Immutable result of one compile: stages, graph, indexes and diagnostics for a revision, plus the
 * requirement mode used.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.StageDefinition;

import java.util.List;
import java.util.Map;

public record RestrictionSnapshot(
    long revision,
    Map<String, StageDefinition> stagesByName,
    List<StageDefinition> orderedStages,
    StageGraph stageGraph,
    RestrictionIndexes indexes,
    List<LoadDiagnostic> diagnostics,
    RequirementMode requirementMode
) {

    /**
     * Starting snapshot: revision 0, no stages or diagnostics so hasErrors is false, and
     * ORDER_AT_LEAST as the mode.
     */
    public static RestrictionSnapshot empty() {
        return new RestrictionSnapshot(
            0L,
            Map.of(),
            List.of(),
            StageGraph.empty(),
            RestrictionIndexes.empty(),
            List.of(),
            RequirementMode.ORDER_AT_LEAST
        );
    }

    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(LoadDiagnostic::isError);
    }
}
