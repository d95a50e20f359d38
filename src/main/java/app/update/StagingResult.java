package app.update;

/**
 * The ProgramUpdater that staging found: verified when the update carries it and the staged copy
 * matches its expected hash, otherwise the installed one.
 */
public final class StagingResult {
    private final boolean verified;
    private final Staged staged;

    /**
     * The hash is kept whether or not it was verified. Callers must check isVerified before taking
     * it as the staged copy's hash rather than the installed one's.
     */
    StagingResult(boolean verified, String hash) {
        this.verified = verified;
        this.staged = new Staged(hash);
    }

    public boolean isVerified() {
        return verified;
    }

    public Staged getStaged() {
        return staged;
    }

    /** A ProgramUpdater by its SHA-256. */
    public static final class Staged {
        private final String hash;

        Staged(String hash) {
            this.hash = hash;
        }

        public String getHash() {
            return hash;
        }
    }
}
