/*
 * Gives integer ids to the Ant targets of a KProject and to the KEntity wrappers built for their
 * child elements, and answers tree, edit and aggregate queries by those ids. All ids come from one
 * counter starting at 1, so target and entity ids never collide and d_id2children can hold child
 * lists for both. Targets load on the first call that needs them, a target's entities on the first
 * getTargetEntities for it, and an entity's children on the first getEntityChildren. Each list is
 * then cached, and the add, remove and move methods edit those cached arrays rather than
 * rebuilding them. The source, library, destination and compilation queries first walk every
 * target down to its leaves through prefillCache, then scan d_id2entity, optionally keeping only
 * entities whose target is in the transitive dependency closure of a given target.
 */
package com.velriro.ant;

import com.velriro.utils.KPathSet;

import java.io.File;
import java.io.FilterReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskAdapter;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.filters.TokenFilter;
import org.apache.tools.ant.taskdefs.ConditionTask;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.condition.Condition;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.types.selectors.FileSelector;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.Tokenizer;

/**
 * Holds no locks, and the child arrays handed out are the cached ones, so a later move call
 * reorders an array a caller may still hold.
 */
public class KProjectHierarchyCache {
	
	/**
	 * A null d_targets marks the targets as not yet loaded. Ids start at 1, so the 0 that
	 * getTargetDependencies leaves for an unknown dependency name matches no target or entity.
	 */
	public KProjectHierarchyCache(KProject project) {
		d_project = project;
		d_targets = null;
		d_newId = 1;
		d_bCachePrefilled = false;
	}

// Targets
	
	public int[] getTargets() {
		// Runs once. Each project target gets the next id in the map's iteration order and is
		// recorded under its id and its name; later targets arrive only through addTarget.
		if (d_targets == null) {
			Collection<Target> targets = d_project.getProject().getTargets().values();
			d_targets = new int[targets.size()];
			int nTarget = 0;
			for (Target target : targets) {
				int nTargetId = d_newId++; 
				d_id2target.put(nTargetId, target);
				d_targetName2id.put(target.getName(), nTargetId);
				d_targets[nTarget++] = nTargetId;
			}
		}
		return d_targets;
	}

	/**
	 * Keeps the order from KProject.getOrderedTargetRefs and maps each target by name; a name
	 * without an id gets -1 in its slot rather than being skipped, so the result matches that
	 * array's length.
	 */
	public int[] getOrderedTargets() {
		if (d_targets == null) {
			getTargets();
		}
		Target[] orderedTargets = d_project.getOrderedTargetRefs();
		int[] result = new int[orderedTargets.length];
		for (int nTarget = 0; nTarget != result.length; ++nTarget) {
			String sTargetName = orderedTargets[nTarget].getName();
			Integer nTargetId = d_targetName2id.get(sTargetName);
			if (nTargetId != null) {
				result[nTarget] = nTargetId;
			} else {
				result[nTarget] = -1;
			}
		}
		return result;
	}

	public int[] getTopologicallySortedTargets() {
		if (d_targets == null) {
			getTargets();
		}
		try {
			Project prj = d_project.getProject();
			// Every target name is a root and all targets are asked for, so the whole project
			// comes back with each dependency before the targets needing it. Any exception, such
			// as the one Ant raises for a dependency cycle, yields an empty array, which callers
			// can't tell apart from a project with no targets.
			Vector<Target> orderedTargets = prj.topoSort(prj.getTargets().keySet().toArray(new String[0]), prj.getTargets(), true);
			int[] result = new int[orderedTargets.size()];
			int nTarget = 0;
			for (Target target : orderedTargets) {
				Integer nTargetId = d_targetName2id.get(target.getName());
				if (nTargetId != null) {
					result[nTarget++] = nTargetId;
				} else {
					result[nTarget++] = -1;
				}
			}
			return result;
		} catch (Exception e) {
			return new int[0];
		}
	}

	/**
	 * Loads the targets first, so lookups work before any getTargets call; unknown ids give null.
	 */
	public Target getTarget(int nTargetId) {
		if (d_targets == null) {
			getTargets();
		}
		return d_id2target.get(nTargetId);
	}
	
	/**
	 * Only the name-to-id map is rekeyed; the id and the Target object, with its own name, stay as
	 * they are. Targets are not loaded here, so before the first load the old name is not found
	 * and nothing happens; an entry already under the new name is overwritten.
	 */
	public void renameTarget(String sOldName, String sNewName) {
		Integer nTargetId = d_targetName2id.get(sOldName);
		if (nTargetId == null) {
			return;
		}
		d_targetName2id.remove(sOldName);
		d_targetName2id.put(sNewName, nTargetId);
	}
	
	/**
	 * Existing targets are loaded first so the new id lands at the end of d_targets. Example: with
	 * ids [1,2,3] and the counter at 9, the target gets 9 and d_targets becomes [1,2,3,9]. A name
	 * already in use is remapped to the new id.
	 */
	public int addTarget(Target target) {
		if (d_targets == null) {
			getTargets();
		}
		int nTargetId = d_newId++; 
		d_id2target.put(nTargetId, target);
		d_targetName2id.put(target.getName(), nTargetId);
		int nTargets = d_targets.length;
		d_targets = Arrays.copyOf(d_targets, nTargets + 1);
		d_targets[nTargets] = nTargetId;
		return nTargetId;
	}
	
	public void removeTarget(int nTargetId) {
		if (d_targets == null) {
			getTargets();
		}
		Target target = getTarget(nTargetId);
		if (target == null) {
			return;
		}
		d_targetName2id.remove(target.getName());
		d_id2target.remove(nTargetId);
		// Drops the cached entity tree under the target id, so aggregate queries stop seeing its
		// entities.
		removeEntityTree(nTargetId);
		int nTargets = d_targets.length;
		// Length n-1 holds because any id found by getTarget was put into d_targets exactly once,
		// by getTargets or addTarget; the nNewTarget bound keeps the copy inside the new array.
		int[] newTargets = new int[nTargets - 1];
		int nNewTarget = 0;
		for (int i = 0; i < nTargets && nNewTarget < nTargets - 1; ++i) {
			if (d_targets[i] != nTargetId) {
				newTargets[nNewTarget++] = d_targets[i];
			}
		}
		d_targets = newTargets;
	}
	
	/**
	 * Does not load targets, so it returns -1 until some loading call has run.
	 */
	public int findTarget(String sTargetName) {
		Integer nTargetId = d_targetName2id.get(sTargetName);
		if (nTargetId != null) {
			return nTargetId;
		}
		return -1;
	}

	/**
	 * Two passes over the dependency names, the first only sizing the array. A name with no id
	 * leaves its slot at 0: for "init, gen, compile" with gen unknown and the others ids 1 and 3,
	 * the result is [1, 0, 3]. Results, an empty array for an unknown target included, are cached
	 * until clearDependencyCache.
	 */
	public int[] getTargetDependencies(int nTargetId) {
		int[] result = d_id2deps.get(nTargetId);
		if (result == null) {
			Target target = getTarget(nTargetId);
			if (target != null) {
				int nDeps = 0;
				Enumeration<String> iterator = target.getDependencies();
				while (iterator.hasMoreElements()) {
					++nDeps;
					iterator.nextElement();
				}
				result = new int[nDeps];
				nDeps = 0;
				iterator = target.getDependencies();
				while (iterator.hasMoreElements()) {
					String sDepName = iterator.nextElement();
					Integer nDepId = d_targetName2id.get(sDepName);
					if (nDepId != null) {
						result[nDeps] = nDepId;
					}
					++nDeps;
				}
			} else {
				result = new int[0];
			}
			d_id2deps.put(nTargetId, result);
		}
		return result;
	}
	
	/**
	 * Needed after target dependencies change, since getTargetDependencies otherwise keeps serving
	 * its cached arrays.
	 */
	public void clearDependencyCache() {
		d_id2deps.clear();
	}

// Entities
	
	public int[] getTargetEntities(int nTargetId) {
		int[] result = d_id2children.get(nTargetId);
		if (result == null) {
			Target target = getTarget(nTargetId);
			if (target != null) {
				List<?> children = KProject.getTargetChildren(target);
				List<KEntity> entities = new ArrayList<KEntity>();

				for (Object child : children) {
					Object object = child;

					// try to determine real entity
					UnknownElement unknownElement = null;
					RuntimeConfigurable runtimeConfigurable = null;
					// An UnknownElement stands in for an element Ant has not yet turned into its
					// real object; its wrapper goes to the entity and the real object is used when
					// present.
					if (object instanceof UnknownElement) {
						unknownElement = (UnknownElement) object;
						runtimeConfigurable = unknownElement.getRuntimeConfigurableWrapper();
						object = unknownElement.getRealThing();
						if (object == null) {
							// not configured yet, try configuring it now
							try {
								// Failures are swallowed so one bad element does not stop the rest
								// of the target from loading.
								unknownElement.maybeConfigure();
							} catch (Exception e) {
								// ignore it
							}
							object = unknownElement.getRealThing();
							// Ant's UnknownElement is itself a Task, so an element left
							// unconfigured still becomes a task entity in createEntity.
							if (object == null) {
								// still not configured, keep the unknown element itself
								object = unknownElement;
							}
						}
					}

					// load
					KEntity entity = createEntity(object, unknownElement, runtimeConfigurable, nTargetId);

					// The UnknownElement is passed as the thing, null for other children. A
					// RuntimeConfigurable that matches no type falls back to
					// createEntityFromConfig; any other unmatched child is dropped and gets no id.
					if (entity == null && object instanceof RuntimeConfigurable) {
						entity = createEntityFromConfig((RuntimeConfigurable) object, nTargetId);
					}
					
					if (entity != null) {
						entities.add(entity);
					}

				}
				// Ids are handed out only after all children are wrapped, so this target's
				// entities get consecutive ids in child order.
				result = new int[entities.size()];
				int nEntity = 0;
				for (KEntity entity : entities) {
					int nEntityId = d_newId++;
					d_id2entity.put(nEntityId, entity);
					result[nEntity++] = nEntityId;
				}
			} else {
				result = new int[0];
			}
			d_id2children.put(nTargetId, result);
		}
		return result;
	}
	
	/**
	 * Appends to the target's cached list, loading it first, with the object passed as both object
	 * and thing. There is no fallback: an object of no known type yields -1 and stores nothing, as
	 * does an unknown target id.
	 */
	public int addTargetEntity(int nTargetId, Object object, RuntimeConfigurable runtimeConfigurable) {
		int[] children = getTargetEntities(nTargetId);
		if (children == null) {
			return -1;
		}
		Target target = getTarget(nTargetId);
		if (target == null) {
			return -1;
		}
		KEntity entity = createEntity(object, object, runtimeConfigurable, nTargetId);
		if (entity == null) {
			return -1;
		}
		int nEntityId = d_newId++;
		d_id2entity.put(nEntityId, entity);
		int[] newChildren = new int[children.length + 1];
		for (int nSource = 0; nSource != children.length; ++nSource) {
			newChildren[nSource] = children[nSource];
		}
		newChildren[children.length] = nEntityId;
		d_id2children.put(nTargetId, newChildren);
		return nEntityId;
	}
	
	/**
	 * The first pass counts survivors to size the array, the second copies them; the entity and
	 * its cached descendants are then dropped from the maps.
	 */
	public void removeTargetEntity(int nTargetId, int nEntityId) {
		int[] children = getTargetEntities(nTargetId);
		if (children == null) {
			return;
		}
		int nNewChildren = 0;
		for (int i = 0; i != children.length; ++i) {
			if (children[i] != nEntityId) {
				++nNewChildren;
			}
		}
		
		int[] newChildren = new int[nNewChildren];
		int nNewChild = 0;
		for (int i = 0; i != children.length && nNewChild != nNewChildren; ++i) {
			if (children[i] != nEntityId) {
				newChildren[nNewChild++] = children[i];
			}
		}
		d_id2children.put(nTargetId, newChildren);
		removeEntityTree(nEntityId);
	}

	/**
	 * Swaps the entity with its neighbour inside the cached array itself: [5, 6, 7] with 6 moved
	 * down becomes [5, 7, 6]. Nothing happens when the id is not a child, or is already first
	 * moving up or last moving down.
	 */
	public void moveTargetEntity(int nTargetId, int nEntityId, boolean bMoveDown) {
		int[] children = getTargetEntities(nTargetId);
		if (children == null) {
			return;
		}
		int nPos = -1;
		for (int i = 0; i != children.length; ++i) {
			if (children[i] == nEntityId) {
				nPos = i;
				break;
			}
		}
		if (nPos == -1) {
			return;
		}
		int nNextPos = (bMoveDown) ? nPos + 1 : nPos - 1;
		if (nNextPos < 0 || nNextPos >= children.length) {
			return;
		}
		int nTmp = children[nPos];
		children[nPos] = children[nNextPos];
		children[nNextPos] = nTmp;
	}
	
	public KEntity getEntity(int nEntityId) {
		return d_id2entity.get(nEntityId);
	}
	
	/**
	 * Each child of the entity's RuntimeConfigurable goes through createEntityFromConfig, which
	 * always returns an entity, so there is one id per child. Children take the parent's target
	 * id, which lets the aggregate target filters reach nested elements.
	 */
	public int[] getEntityChildren(int nEntityId) {
		int[] result = d_id2children.get(nEntityId);
		if (result == null) {
			KEntity entity = getEntity(nEntityId);
			if (entity != null) {
				RuntimeConfigurable config = entity.getConfig();
				int nParentTargetId = entity.getParentTargetId();
				int nChildren = 0;
				Enumeration<RuntimeConfigurable> iterator = config.getChildren();
				while (iterator.hasMoreElements()) {
					++nChildren;
					iterator.nextElement();
				}
				result = new int[nChildren];
				nChildren = 0;
				iterator = config.getChildren();
				while (iterator.hasMoreElements()) {
					RuntimeConfigurable child = iterator.nextElement();
					int nChildEntityId = d_newId++;
					KEntity childEntity = createEntityFromConfig(child, nParentTargetId);
					d_id2entity.put(nChildEntityId, childEntity);
					result[nChildren++] = nChildEntityId;
				}
			} else {
				result = new int[0];
			}
			d_id2children.put(nEntityId, result);
		}
		return result;
	}
	
	/**
	 * Falls back to createEntityFromConfig for a RuntimeConfigurable and then to a KEntityGeneric,
	 * so a known parent always receives a child; -1 comes only from an unknown parent id.
	 */
	public int addChildEntity(int nParentEntityId, Object object, RuntimeConfigurable runtimeConfigurable) {
		int[] children = getEntityChildren(nParentEntityId);
		if (children == null) {
			return -1;
		}
		KEntity parentEntity = getEntity(nParentEntityId);
		if (parentEntity == null) {
			return -1;
		}
		int nTargetParentId = parentEntity.getParentTargetId();
		KEntity entity = createEntity(object, object, runtimeConfigurable, nTargetParentId);
		if (entity == null && object instanceof RuntimeConfigurable) {
			entity = createEntityFromConfig((RuntimeConfigurable) object, nTargetParentId);
		} 
		if (entity == null) {
			entity = new KEntityGeneric(runtimeConfigurable, object, d_project.getProject(), nTargetParentId);
		}
		if (entity == null) {
			return -1;
		}
		int nEntityId = d_newId++;
		d_id2entity.put(nEntityId, entity);
		int[] newChildren = new int[children.length + 1];
		for (int nSource = 0; nSource != children.length; ++nSource) {
			newChildren[nSource] = children[nSource];
		}
		newChildren[children.length] = nEntityId;
		d_id2children.put(nParentEntityId, newChildren);
		return nEntityId;
	}
	
	/**
	 * Same two-pass filter as removeTargetEntity, applied to an entity's child list.
	 */
	public void removeChildEntity(int nParentEntityId, int nEntityId) {
		int[] children = getEntityChildren(nParentEntityId);
		if (children == null) {
			return;
		}
		int nNewChildren = 0;
		for (int i = 0; i != children.length; ++i) {
			if (children[i] != nEntityId) {
				++nNewChildren;
			}
		}
		
		int[] newChildren = new int[nNewChildren];
		int nNewChild = 0;
		for (int i = 0; i != children.length && nNewChild != nNewChildren; ++i) {
			if (children[i] != nEntityId) {
				newChildren[nNewChild++] = children[i];
			}
		}
		d_id2children.put(nParentEntityId, newChildren);
		removeEntityTree(nEntityId);
	}

	/**
	 * Same in-place neighbour swap as moveTargetEntity, on an entity's cached child array.
	 */
	public void moveChildEntity(int nParentEntityId, int nEntityId, boolean bMoveDown) {
		int[] children = getEntityChildren(nParentEntityId);
		if (children == null) {
			return;
		}
		int nPos = -1;
		for (int i = 0; i != children.length; ++i) {
			if (children[i] == nEntityId) {
				nPos = i;
				break;
			}
		}
		if (nPos == -1) {
			return;
		}
		int nNextPos = (bMoveDown) ? nPos + 1 : nPos - 1;
		if (nNextPos < 0 || nNextPos >= children.length) {
			return;
		}
		int nTmp = children[nPos];
		children[nPos] = children[nNextPos];
		children[nNextPos] = nTmp;
	}
	
	public int getEntityParentTarget(int nEntityId) {
		KEntity entity = getEntity(nEntityId);
		if (entity != null) {
			return entity.getParentTargetId();
		}
		return -1;
	}

// Helpers

	public String[] getSourceDirs() {
		// Forces every target's entity tree to load so d_id2entity is complete before it is
		// scanned.
		prefillCache();
		Set<String> sourceDirs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (KEntity entity : d_id2entity.values()) {
			if (entity.hasSources()) {
				String[] dirs = entity.getSourceDirs();
				for (int i = 0; i != dirs.length; ++i) {
					// Paths differing only in case collapse into the first one seen. The TreeSet
					// also sorts them.
					sourceDirs.add(dirs[i]);
				}
			}
		}
		String[] result = new String[sourceDirs.size()]; 
		int nSourceDir = 0;
		for (String sourceDir : sourceDirs) {
			result[nSourceDir++] = sourceDir; 
		}
		return result;
	}

	/**
	 * A target id of -1 takes entities of all targets; otherwise only those of the given target
	 * and those it depends on, directly or not. If A depends on B and B on C, passing A keeps A, B
	 * and C but not a target D that depends on A.
	 */
	public String[] getSourcePaths(boolean bTrueSources, int nParentTargetId) throws XProjectError {
		prefillCache();
		Set<String> sources = new TreeSet<String>();
		Collection<KEntity> entities = d_id2entity.values();
		Set<Integer> dependencies = null;
		if (nParentTargetId != -1) {
			dependencies = getRecursiveTargetDependencies(nParentTargetId);
		}
		for (KEntity entity : entities) {
			if (entity.hasSources() && (nParentTargetId == -1 || dependencies.contains(entity.getParentTargetId()))) {
				File[] paths = entity.getSourcePaths(bTrueSources);
				for (int i = 0; i != paths.length; ++i) {
					// Unlike getSourceDirs, paths differing only in case stay apart. They are
					// still deduplicated and sorted.
					sources.add(paths[i].toString());
				}
			}
		}
		String[] result = new String[sources.size()]; 
		int nSource = 0;
		for (String source : sources) {
			result[nSource++] = source; 
		}
		return result;
	}

	/**
	 * Same selection as getSourcePaths, but the paths go into a KPathSet whose encoded array is
	 * returned.
	 */
	public int[] getEncodedSourcePaths(boolean bTrueSources, int nParentTargetId) throws XProjectError {
		prefillCache();
		Set<String> sources = new TreeSet<String>();
		Collection<KEntity> entities = d_id2entity.values();
		KPathSet pathSet = new KPathSet();
		Set<Integer> dependencies = null;
		if (nParentTargetId != -1) {
			dependencies = getRecursiveTargetDependencies(nParentTargetId);
		}
		for (KEntity entity : entities) {
			if (entity.hasSources() && (nParentTargetId == -1 || dependencies.contains(entity.getParentTargetId()))) {
				File[] paths = entity.getSourcePaths(bTrueSources);
				for (int i = 0; i != paths.length; ++i) {
					pathSet.insert(paths[i].toString());
				}
			}
		}
		return pathSet.getEncodedArray();
	}

	/**
	 * Uses the same target filter as getSourcePaths.
	 */
	public String[] getLibraryPaths(int nParentTargetId) {
		prefillCache();
		Set<String> alreadyHave = new TreeSet<String>();
		List<String> libraries = new ArrayList<String>();
		Collection<KEntity> entities = d_id2entity.values();
		Set<Integer> dependencies = null;
		if (nParentTargetId != -1) {
			dependencies = getRecursiveTargetDependencies(nParentTargetId);
		}
		for (KEntity entity : entities) {
			if (entity.hasLibraries() && (nParentTargetId == -1 || dependencies.contains(entity.getParentTargetId()))) {
				String[] entityLibs = entity.getLibraryPaths();
				for (int i = 0; i != entityLibs.length; ++i) {
					String lowercased = entityLibs[i].toLowerCase();
					// Dedupe is on the lowercased form, and the first-seen path is kept as
					// given. The output keeps first-seen order, which follows d_id2entity
					// iteration, and is not sorted.
					if (!alreadyHave.contains(lowercased)) {
						alreadyHave.add(lowercased);
						libraries.add(entityLibs[i]);
					}
				}
			}
		}
		String[] result = new String[libraries.size()];
		int nLibrary = 0;
		for (String library : libraries) {
			result[nLibrary++] = library;
		}
		return result;
	}
	
	/**
	 * Same target filter; each matching entity adds one destination path.
	 */
	public String[] getDestFilePaths(int nParentTargetId) {
		prefillCache();
		Set<String> paths = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Collection<KEntity> entities = d_id2entity.values();
		Set<Integer> dependencies = null;
		if (nParentTargetId != -1) {
			dependencies = getRecursiveTargetDependencies(nParentTargetId);
		}
		for (KEntity entity : entities) {
			if (entity.hasDestFile() && (nParentTargetId == -1 || dependencies.contains(entity.getParentTargetId()))) {
				// Deduplicated regardless of case and sorted.
				paths.add(entity.getDestFilePath());
			}
		}
		String[] result = new String[paths.size()];
		int nPath = 0;
		for (String path : paths) {
			result[nPath++] = path;
		}
		return result;
	}

	/**
	 * Selects entities by hasLibraries, with no target filter. Both passes walk the same unchanged
	 * map, so the ids fill the counted array exactly, in HashMap order.
	 */
	public int[] getCompilationEntities() {
		prefillCache();
		Set<Map.Entry<Integer, KEntity>> entities = d_id2entity.entrySet();
		int nEntities = 0;
		for (Map.Entry<Integer, KEntity> entity : entities) {
			if (entity.getValue().hasLibraries()) {
				++nEntities;
			}
		}
		int[] result = new int[nEntities];
		nEntities = 0;
		for (Map.Entry<Integer, KEntity> entity : entities) {
			if (entity.getValue().hasLibraries()) {
				result[nEntities++] = entity.getKey();
			}
		}
		return result;
	}
	
	/**
	 * The first matching type wins, so an object of several listed types gets the earliest
	 * wrapper; null means no match and the caller chooses the fallback. The thing argument reaches
	 * only the Task and TaskAdapter branches.
	 */
	private KEntity createEntity(Object object, Object thing, RuntimeConfigurable runtimeConfigurable, int nTargetParentId) {
		if (object instanceof Task) {
			return new KEntityTask((Task) object, thing, nTargetParentId);
		} else if (object instanceof Condition) {
			return new KEntityCondition(runtimeConfigurable, (Condition) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof ConditionTask) {
			// The ConditionTask is wrapped in a new TaskAdapter that serves as both adapter and
			// thing.
			TaskAdapter adapter = new TaskAdapter(object);
			return new KEntityTaskAdapter(adapter, adapter, nTargetParentId);
		} else if (object instanceof FileSelector) {
			return new KEntityFileSelector(runtimeConfigurable, (FileSelector) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof DataType) {
			return new KEntityDataType(runtimeConfigurable, (DataType) object, nTargetParentId);
		} else if (object instanceof TaskAdapter) {
			return new KEntityTaskAdapter((TaskAdapter) object, thing, nTargetParentId);
		} else if (object instanceof FileNameMapper) {
			return new KEntityFileNameMapper(runtimeConfigurable, (FileNameMapper) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof FilterReader) {
			return new KEntityFilterReader(runtimeConfigurable, (FilterReader) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof TokenFilter.Filter) {
			return new KEntityTokenFilter(runtimeConfigurable, (TokenFilter.Filter) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof Path.PathElement) {
			return new KEntityPathElement(runtimeConfigurable, (Path.PathElement) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof Tokenizer) {
			return new KEntityTokenizer(runtimeConfigurable, (Tokenizer) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof PatternSet.NameEntry) {
			return new KEntityNameEntry(runtimeConfigurable, (PatternSet.NameEntry) object, d_project.getProject(), nTargetParentId);
		} else if (object instanceof Manifest) {
			return new KEntityManifest(runtimeConfigurable, (Manifest) object, d_project.getProject(), nTargetParentId);
		}
		return null;
	}
	
	/**
	 * Never returns null. A proxy object goes through createEntity with the config as thing and
	 * configuration, else it is wrapped generically; with no proxy only the configuration is
	 * wrapped.
	 */
	private KEntity createEntityFromConfig(RuntimeConfigurable config, int nTargetParentId) {
		KEntity entity = null;
		Object object = config.getProxy();
		if (object != null) {
			entity = createEntity(object, config, config, nTargetParentId);
			// no specific entity type matched, fall back to a generic one
			if (entity == null) {
				entity = new KEntityGeneric(config, object, d_project.getProject(), nTargetParentId);
			}
		} else {
			// no proxy object => load config only
			entity = new KEntityConfig(config, d_project.getProject(), nTargetParentId);
		}
		return entity;
	}

	/**
	 * Depth-first; an id is recursed into only when first added, which stops the walk on
	 * dependency cycles and shared dependencies. A 0 from an unknown name enters the set but
	 * matches no entity's target id.
	 */
	private void getRecursiveTargetDependencies(int nParentTarget, Set<Integer> dependencies) {
		int[] deps = getTargetDependencies(nParentTarget);
		for (int nDep = 0; nDep != deps.length; ++nDep) {
			Integer nDepId = deps[nDep];
			if (!dependencies.contains(nDepId)) {
				dependencies.add(nDepId);
				getRecursiveTargetDependencies(nDepId, dependencies);
			}
		}
	}
	
	/**
	 * Seeds the set with the target itself so its own entities pass the callers' filters.
	 */
	private Set<Integer> getRecursiveTargetDependencies(int nParentTarget) {
		Set<Integer> dependencies = new TreeSet<Integer>();
		dependencies.add(nParentTarget);
		getRecursiveTargetDependencies(nParentTarget, dependencies);
		return dependencies;
	}

	/**
	 * Drops the entity under the id, if any, and every loaded child and descendant of it, so that
	 * aggregate queries no longer see them.
	 */
	private void removeEntityTree(int nId) {
		// Targets and entities share d_id2children, so a target id drops that target's entity
		// list; removing it from d_id2entity then does nothing.
		int[] children = d_id2children.remove(nId);
		if (children != null) {
			for (int nChild : children) {
				removeEntityTree(nChild);
			}
		}
		d_id2entity.remove(nId);
	}

	/**
	 * Runs once per instance. Children of targets or entities added afterwards load only when a
	 * getter asks for them, so aggregate queries miss them until then.
	 */
	private void prefillCache() {
		if (!d_bCachePrefilled) {
			for (int nTarget : getTargets()) {
				for (int nEntity : getTargetEntities(nTarget)) {
					prefillCache(nEntity);
				}
			}
			d_bCachePrefilled = true;
		}
	}

	private void prefillCache(int nEntityId) {
		// Asking for the children creates and registers them, so the recursion fills d_id2entity
		// with every descendant.
		for (int nEntityChild : getEntityChildren(nEntityId)) {
			prefillCache(nEntityChild);
		}
	}
	
	private KProject d_project;
	/**
	 * Null until first load; the id order is the one getTargets produced, plus appends.
	 */
	private int[] d_targets;

	private final Map<Integer, Target> d_id2target = new HashMap<Integer, Target>();
	private final Map<String, Integer> d_targetName2id = new HashMap<String, Integer>();
	/**
	 * Dependency ids per target, built lazily and emptied only by clearDependencyCache.
	 */
	private final Map<Integer, int[]> d_id2deps = new HashMap<Integer, int[]>();
	/**
	 * Keyed by target ids and entity ids alike; the shared counter keeps the keys apart.
	 */
	private final Map<Integer, int[]> d_id2children = new HashMap<Integer, int[]>();
	/**
	 * Every entity created so far, nested ones included; the aggregate queries scan this map.
	 */
	private final Map<Integer, KEntity> d_id2entity = new HashMap<Integer, KEntity>();
	/**
	 * Next id for targets and entities alike; it only grows, so ids of removed items are not
	 * reused.
	 */
	private int d_newId;
	
	/**
	 * Set once prefillCache has walked all targets; nothing resets it.
	 */
	private boolean d_bCachePrefilled;
}
