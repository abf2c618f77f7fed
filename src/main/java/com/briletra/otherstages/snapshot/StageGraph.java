/*
 * Indexes the next_stage links of a list of stages in both directions: each stage name maps to its
 * next stage name, and each next stage name maps to the set of stages pointing at it. branching is
 * set when any next stage has more than one predecessor.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.StageDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record StageGraph(Map<String, Set<StageDefinition>> previousStagesByNextStage,
						 Map<String, String> nextStageByStage,
						 boolean branching) {
	public static StageGraph empty() {
		return new StageGraph(Map.of(), Map.of(), false);
	}

	/**
	 * A null name, a blank name or a name nothing points to all return an empty set.
	 */
	public Set<StageDefinition> previousStages(String stageName) {
		if (stageName == null || stageName.isBlank()) {
			return Set.of();
		}
		return previousStagesByNextStage.getOrDefault(stageName, Set.of());
	}

	/**
	 * Stages with no next stage are skipped. For example, if A points to C and B points to C,
	 * previousStages("C") returns {A, B} and branching is true.
	 */
	public static StageGraph from(List<StageDefinition> orderedStages) {
		Map<String, Set<StageDefinition>> previousByNext = new LinkedHashMap<>();
		Map<String, String> nextByStage = new LinkedHashMap<>();
		boolean hasBranching = false;

		for (StageDefinition stage : orderedStages) {
			String nextStage = stage.getNextStage();
			if (nextStage == null || nextStage.isBlank()) {
				continue;
			}

			nextByStage.put(stage.getName(), nextStage);
			Set<StageDefinition> previousStages = previousByNext.computeIfAbsent(nextStage, ignored -> new LinkedHashSet<>());
			previousStages.add(stage);
			if (previousStages.size() > 1) {
				hasBranching = true;
			}
		}

		Map<String, Set<StageDefinition>> immutablePreviousByNext = new LinkedHashMap<>();
		for (Map.Entry<String, Set<StageDefinition>> entry : previousByNext.entrySet()) {
			// Set.copyOf makes each set unmodifiable but does not keep the insertion order of the
			// LinkedHashSet.
			immutablePreviousByNext.put(entry.getKey(), Set.copyOf(entry.getValue()));
		}

		return new StageGraph(
				Collections.unmodifiableMap(immutablePreviousByNext),
				Collections.unmodifiableMap(nextByStage),
				hasBranching);
	}
}
