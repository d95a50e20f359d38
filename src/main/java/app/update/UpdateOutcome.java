package app.update;

import java.nio.file.Path;
import java.util.Optional;

/**
 * What applying an update gave: the path that failed, or the ProgramUpdater that stands installed.
 */
public record UpdateOutcome(Optional<Path> failedPath, Optional<StagingResult.Staged> staged) {
}
