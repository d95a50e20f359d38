/*
 * Keeps an ordered list of file actions. It is written as a 4-byte count, then one type byte and
 * the action's own bytes per entry, and read back from that form. recordChange adds one recreate,
 * patch or copy action per changed file. findConflict checks the whole list before use, reporting
 * the first offending path: unset paths, then temporary path layout, then canApply and verify on
 * each action.
 */
package app.update;

import CommonLibrary.FileHandling.FileUtils;
import CommonLibrary.FileHandling.actions.ContentAction;
import CommonLibrary.FileHandling.actions.CopyAction;
import CommonLibrary.FileHandling.actions.DeleteAction;
import CommonLibrary.FileHandling.actions.FileAction;
import CommonLibrary.FileHandling.actions.PatchAction;
import CommonLibrary.FileHandling.actions.RecreateAction;
import CommonLibrary.Functions.Reflection;
import CommonLibrary.Serialization.ByteSerializable;
import CommonLibrary.Serialization.SerializationBoundsException;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class UpdateActionList implements ByteSerializable {
	/** Highest action count accepted when reading. */
	public static final int MAX_ACTIONS = 100000;

	/**
	 * A class's position in this list is its type byte on the wire, so reordering it changes how
	 * stored lists decode.
	 */
	private final List<Class<? extends FileAction>> actionClasses = List.of(DeleteAction.class,CopyAction.class,PatchAction.class,RecreateAction.class);
	protected List<FileAction> actions;

	public UpdateActionList() {
		actions = new ArrayList<>();
	}

	/**
	 * Entries are parsed into a new list that replaces actions only after all succeed, so a failed
	 * read keeps the old list.
	 */
	public void read(ByteBuf buffer) {
		int len = buffer.readInt();
		if(len < 0 || len > MAX_ACTIONS) {
			throw new SerializationBoundsException("Update action count " + len
					+ " exceeds bounds [0, " + MAX_ACTIONS + "]");
		}
		List<FileAction> temp = new ArrayList<>(len);
		for(int i = 0; i < len; i++){
			// The unsigned byte is 0 to 255; anything from 4 up is rejected.
			short index = buffer.readUnsignedByte();
			if(index >= actionClasses.size()) {
				throw new SerializationBoundsException("Unknown update action type index " + index);
			}
			FileAction action = Reflection.newInstance(actionClasses.get(index));
			action.readFrom(buffer);
			temp.add(action);
		}
		actions = temp;
	}

	public void write(ByteBuf buffer) {
		buffer.writeInt(actions.size());
		for(FileAction action : actions) {
			Class<?> actionClass = action.getClass();
			// An unlisted action class would give indexOf -1, which is written as byte 255 and
			// later rejected by read.
			buffer.writeByte(actionClasses.indexOf(actionClass));
			action.writeTo(buffer);
		}
	}

	/**
	 * Must match write: four count bytes, then one type byte plus the action's own size for each;
	 * actions of 10 and 20 bytes give 4 + 11 + 21 = 36.
	 */
	public int getSerializedSize() {
		int len = 4;
		for(FileAction action : actions) {
			len += action.serializedSize() + 1;
		}
		return len;
	}

	/**
	 * An existing file whose relative path is in recentlyDeletedFiles gets a RecreateAction, any
	 * other existing file gets a patch or copy, and a missing file gets a CopyAction of the
	 * temporary file.
	 */
	public void recordChange(File file, File tempFile, Path revertDir, Set<String> recentlyDeletedFiles) {
		String rel = FileUtils.relativePath(tempFile);
		Path fp = file.toPath();
		Path tfp = tempFile.toPath();
		if(file.exists()) {
			if(recentlyDeletedFiles.contains(rel)) {
				actions.add(new RecreateAction(fp, tfp, revertDir));
			} else {
				actions.add(chooseAction(fp, tfp, revertDir));
			}
		} else {
			actions.add(new CopyAction(tempFile.toPath(), revertDir));
		}
	}

	/**
	 * Keeps the patch only when its data is smaller than the temporary file; with a 10,000-byte
	 * file, 300 patch bytes keep the patch, while 10,000 or more give a copy.
	 */
	private static ContentAction chooseAction(Path fp, Path tfp, Path revertDir) {
		PatchAction revert = new PatchAction(fp, tfp, revertDir);
		return (revert.data.length < tfp.toFile().length()) ? revert : new CopyAction(tfp, revertDir);
	}

	public void closeActions(){
		if(actions == null)
			return;
		for(FileAction action : actions)
			if (action!=null)
				action.release();
	}

	public int actionCount() {
		return actions.size();
	}

	/**
	 * Returns the live list, so changes to it alter this object.
	 */
	public List<FileAction> getActions() {
		return actions;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UpdateActionList other) {
			return Objects.equals(actions, other.actions);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// actionClasses is the same for every instance, so lists with equal actions still hash
		// equally even though equals ignores it.
		return Objects.hash(actionClasses, actions);
	}
	
	
	/**
	 * Exceptions from verify count as a conflict at that action's path; those from canApply
	 * propagate. Once the two path checks pass, every action is released when the method exits.
	 */
	public Optional<Path> findConflict(Path rootPath) {
		Optional<Path> conflict;
		if((conflict = findUnsetPath()).isPresent() || (conflict = findPathConflict(rootPath)).isPresent())
			return conflict;
		try {
			for(FileAction action:actions) {
				if(!action.canApply(rootPath))
					return Optional.of(action.path);
			}
			for(FileAction action : actions) {
				try {
					if(!action.verify())
						return Optional.of(action.path);
				} catch (RuntimeException ex) {
					return Optional.of(action.path);
				}
			}
			return Optional.empty();
		} finally {
			closeActions();
		}
	}

	/**
	 * Validates the temporary storage layout. Every temporary and auxiliary file must resolve
	 * below the root, and no two of them may coincide or nest; returns the first offending path.
	 */
	protected Optional<Path> findPathConflict(Path rootPath) {
		Path fallback = (rootPath == null)?Path.of("."):rootPath;
		if(rootPath == null || actions == null)
			return Optional.of(fallback);
		ArrayList<Path> handled = new ArrayList<>(actions.size());
		for(FileAction action : actions) {
			if(action == null)
				return Optional.of(fallback);
			Path tempPath = FileAction.tempPathOf(action.path);
			if(tempPath == null
					|| FileAction.resolveWithin(rootPath,action.path) == null) {
				return Optional.of(action.path == null ? fallback : action.path);
			}
			handled.add(tempPath);
			if(action instanceof PatchAction revert) {
				Path aux = revert.auxiliaryPath();
				if(aux == null
						|| FileAction.resolveWithin(rootPath,aux) == null) {
					return Optional.of(aux == null ? tempPath : aux);
				}
				handled.add(aux);
			}
		}
		HashSet<Path> unique = new HashSet<>(handled.size());
		for(Path path : handled) {
			if(!unique.add(path))
				return Optional.of(path);
		}
		// Rejects nesting: with temporary paths a/x and a/x/y, walking up from a/x/y meets a/x in
		// the set, so a/x/y is returned.
		for(Path path : handled) {
			Path parent = path.getParent();
			while(parent != null) {
				if(unique.contains(parent))
					return Optional.of(path);
				parent = parent.getParent();
			}
		}
		return Optional.empty();
	}
	
	/**
	 * A null list or null entry is reported as the current directory; an unset action reports its
	 * own path, or the current directory.
	 */
	protected Optional<Path> findUnsetPath(){
		if(actions == null)
			return Optional.of(Path.of("."));
		for(FileAction action:actions) {
			if(action == null)
				return Optional.of(Path.of("."));
			if(!action.isPathSet()) 
				return Optional.of(action.path == null ? Path.of(".") : action.path);
		}
		return Optional.empty();
	}
}
