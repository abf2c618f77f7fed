/*
 * Offers a static, non-instantiable entry point for loading all stage definitions under a
 * directory, returning StageDefinitionLoader's result untouched.
 */
package com.briletra.otherstages.config;

import com.briletra.otherstages.snapshot.StageDefinitionLoadResult;
import com.briletra.otherstages.snapshot.StageDefinitionLoader;

import java.nio.file.Path;

/**
 * Legacy compatibility facade.
 *
 * Delegates to {@link StageDefinitionLoader}.
 */
@Deprecated
public final class JsonLoader {

    private JsonLoader() {
    }

    public static StageDefinitionLoadResult loadAllStages(Path stagesDir) {
        return StageDefinitionLoader.loadAllStages(stagesDir);
    }
}
