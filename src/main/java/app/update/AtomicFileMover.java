package app.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Performs the final atomic move, replacing an existing target. */
class AtomicFileMover implements FileMover {
	@Override
	public void move(Path source, Path target) throws IOException {
		// REPLACE_EXISTING with ATOMIC_MOVE means readers see either the old file or the new one,
		// never a partial file; an IOException is thrown if the move cannot be atomic.
		Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}
}
