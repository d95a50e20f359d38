// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/** The executor a registered request is handled on. */
public enum ExecutorPool {
	UNAUTHENTICATED_POOL,
	BLOCKING_IO,
	ADMIN_POOL
}
