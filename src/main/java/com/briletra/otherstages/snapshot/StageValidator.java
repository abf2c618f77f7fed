/*
 * Checks a map of stage definitions after loading and returns diagnostics instead of throwing. An
 * empty map yields a single warning. Otherwise four passes add errors for blank or case-duplicate
 * names, bad colors, unknown next_stage targets and progression cycles, and warnings for shared
 * order values. A StageGraph is then built from the stages sorted by order and name, and one more
 * warning is added when the ORDER_AT_LEAST mode meets a branching graph. Each pass only appends to
 * the shared list, so the pass order sets the message order.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.StageDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class StageValidator {
    private static final Pattern HEX_COLOR = Pattern.compile("^#[0-9a-fA-F]{6}$");

    private StageValidator() {
    }

    public static List<LoadDiagnostic> validate(Map<String, StageDefinition> stagesByName,
                                                RequirementMode requirementMode) {
        List<LoadDiagnostic> diagnostics = new ArrayList<>();
        // An empty map returns early with its one warning, so the passes and the graph build below
        // never see zero stages.
        if (stagesByName.isEmpty()) {
            diagnostics.add(LoadDiagnostic.warning("stages", "No stage definitions were found"));
            return diagnostics;
        }

        validateStageBasics(stagesByName, diagnostics);
        validateNextStages(stagesByName, diagnostics);
        validateCycles(stagesByName, diagnostics);
        validateOrderAmbiguity(stagesByName, diagnostics);

        // Sorting by order and then by name, with null names first, gives StageGraph.from a fixed
        // input; e.g. stages c(2), b(1), a(1) arrive as a, b, c.
        StageGraph graph = StageGraph.from(stagesByName.values().stream()
                .sorted(Comparator.comparingInt(StageDefinition::getOrder)
                        .thenComparing(StageDefinition::getName, Comparator.nullsFirst(Comparator.naturalOrder())))
                .toList());
        // Only ORDER_AT_LEAST is checked against branching; other modes add no graph diagnostic.
        if (requirementMode == RequirementMode.ORDER_AT_LEAST && graph.branching()) {
            diagnostics.add(LoadDiagnostic.warning("stage_graph",
                    "ORDER_AT_LEAST is a legacy requirement mode and the stage graph has branching or merging progression"));
        }
        return diagnostics;
    }

    private static void validateStageBasics(Map<String, StageDefinition> stagesByName,
                                            List<LoadDiagnostic> diagnostics) {
        // Names are lowercased with Locale.ROOT, so "Iron" and "iron" collide whatever the default
        // locale; the first one seen in map iteration passes and each later one gets an error.
        Set<String> normalizedNames = new HashSet<>();
        for (StageDefinition stage : stagesByName.values()) {
            String name = stage.getName();
            // A blank name skips the duplicate and color checks for that stage.
            if (name == null || name.isBlank()) {
                diagnostics.add(LoadDiagnostic.error("stage", "Stage name cannot be blank"));
                continue;
            }
            String normalizedName = name.toLowerCase(Locale.ROOT);
            if (!normalizedNames.add(normalizedName)) {
                diagnostics.add(LoadDiagnostic.error(name, "Duplicate stage name when compared case-insensitively"));
            }
            String color = stage.getColor();
            // Null or blank colors are allowed; anything else must be '#' plus exactly six hex
            // digits, so "#a1B2c3" passes and "#abc" fails.
            if (color != null && !color.isBlank() && !HEX_COLOR.matcher(color).matches()) {
                diagnostics.add(LoadDiagnostic.error(name, "Invalid stage color: " + color));
            }
        }
    }

    private static void validateNextStages(Map<String, StageDefinition> stagesByName,
                                           List<LoadDiagnostic> diagnostics) {
        for (StageDefinition stage : stagesByName.values()) {
            String nextStage = stage.getNextStage();
            // Lookup is by exact map key, so a next_stage that differs from a key only in case is
            // reported as unknown.
            if (nextStage != null && !nextStage.isBlank() && !stagesByName.containsKey(nextStage)) {
                diagnostics.add(LoadDiagnostic.error(stage.getName(),
                        "next_stage references unknown stage: " + nextStage));
            }
        }
    }

    private static void validateCycles(Map<String, StageDefinition> stagesByName,
                                       List<LoadDiagnostic> diagnostics) {
        // visited holds stages whose whole chain has been explored; visiting holds the chain being
        // walked now, so reaching one of those again means a cycle.
        Set<String> visited = new HashSet<>();
        Set<String> visiting = new HashSet<>();
        for (String stageName : stagesByName.keySet()) {
            // Each start stage gets a fresh path; stages already in visited return at once, so
            // each chain is walked only once overall.
            detectCycle(stageName, stagesByName, visited, visiting, new ArrayDeque<>(), diagnostics);
        }
    }

    /**
     * Depth-first walk along each stage's single next_stage link. Trace for a->b->a starting at a:
     * a and b become visiting, the next call finds a in visiting and reports "a -> b -> a", and
     * unwinding then marks b and a visited.
     */
    private static void detectCycle(String stageName,
                                    Map<String, StageDefinition> stagesByName,
                                    Set<String> visited,
                                    Set<String> visiting,
                                    ArrayDeque<String> path,
                                    List<LoadDiagnostic> diagnostics) {
        if (visited.contains(stageName)) {
            return;
        }
        if (visiting.contains(stageName)) {
            path.addLast(stageName);
            diagnostics.add(LoadDiagnostic.error(stageName,
                    "Cycle detected in stage progression: " + String.join(" -> ", path)));
            // The repeated name is popped again so the caller's own removeLast removes its own
            // entry.
            path.removeLast();
            return;
        }

        StageDefinition stage = stagesByName.get(stageName);
        // Names reach here from the key set or after a containsKey check, so this only guards
        // against a null value stored in the map.
        if (stage == null) {
            return;
        }

        visiting.add(stageName);
        path.addLast(stageName);
        String nextStage = stage.getNextStage();
        if (nextStage != null && !nextStage.isBlank() && stagesByName.containsKey(nextStage)) {
            detectCycle(nextStage, stagesByName, visited, visiting, path, diagnostics);
        }
        // Unwinding in this order leaves path and visiting as they were on entry, and putting the
        // stage in visited keeps later starts from reporting the same cycle again.
        path.removeLast();
        visiting.remove(stageName);
        visited.add(stageName);
    }

    private static void validateOrderAmbiguity(Map<String, StageDefinition> stagesByName,
                                               List<LoadDiagnostic> diagnostics) {
        // Groups names by order value; HashMap iteration means warnings for different orders come
        // out in no fixed order.
        Map<Integer, List<String>> namesByOrder = new HashMap<>();
        for (StageDefinition stage : stagesByName.values()) {
            namesByOrder.computeIfAbsent(stage.getOrder(), ignored -> new ArrayList<>())
                    .add(stage.getName());
        }
        for (Map.Entry<Integer, List<String>> entry : namesByOrder.entrySet()) {
            List<String> names = entry.getValue();
            if (names.size() > 1) {
                // Names inside one warning are sorted with null first, so order 3 holding b and a
                // reports "3: a, b".
                names.sort(Comparator.nullsFirst(String::compareTo));
                diagnostics.add(LoadDiagnostic.warning("stage_order",
                        "Multiple stages share order " + entry.getKey() + ": " + String.join(", ", names)));
            }
        }
    }
}
