/*
 * Wraps an Ant project parsed from a build file and exposes it through integer ids for targets and
 * entities, which KProjectHierarchyCache maps to Ant Target objects and KEntity wrappers. Most
 * edits touch two places: the live Ant model (the project's target table, Target children,
 * RuntimeConfigurable children and depends lists) and the cache, which is then updated or has its
 * dependency cache cleared so later id lookups agree with the model. Where Ant has no public
 * setter, private fields are read or replaced by reflection, and checkAntCompatibility probes
 * exactly those fields and the nested MacroDef class. The object is also a BuildListener, using
 * taskStarted during parsing to remember the implicit targets of imported files, and save hands
 * the whole object to KProjectWriter with the path it was loaded from.
 */
package com.velriro.ant;

import com.velriro.utils.cpp;

import java.io.File;
import java.io.FilterReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.AntTypeDefinition;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.ComponentHelper;
import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.filters.TokenFilter;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.Tokenizer;

public class KProject implements BuildListener
{
	/**
	 * Order matters here: the custom property helper is stored under the "ant.PropertyHelper"
	 * reference before init, so property handling during init and parsing goes through
	 * KModifiedPropertyHelper. The hierarchy cache is created only after configureProject, once
	 * d_project holds the parsed targets. A parse failure surfaces as a BuildException out of this
	 * constructor, leaving the cache and collections unset.
	 */
	public KProject(String projectFile)
	{
		File file = new File(projectFile);

		d_projectFilePath = projectFile;

		d_project = new Project();
		d_project.addReference("ant.PropertyHelper", new KModifiedPropertyHelper());

		// The listener is added before init and parsing so that no events from configuring the
		// file are missed; only taskStarted does anything.
		d_project.addBuildListener(this);
		d_project.init();

		d_projectHelper = ProjectHelper.getProjectHelper();

		// Parses the file and runs its top-level elements; taskStarted fires for those, which is
		// how d_importedImplicitTargets gets filled.
		ProjectHelper.configureProject(d_project, file);

		d_hierarchyCache = new KProjectHierarchyCache(this);
		d_namespaceDeclarations = new cpp.stringpairs_t();
		d_targetOrder = new HashMap<String, Integer>();
	}

	public Project getProject()
	{
		return d_project;
	}

	public cpp.stringpairs_t getNamespaceDeclarations()
	{
		return d_namespaceDeclarations;
	}

	public HashMap<String, Integer> getTargetOrder()
	{
		return d_targetOrder;
	}

	public String getBaseDir()
	{
		return d_baseDir;
	}

	public String getProjectFilePath()
	{
		return d_projectFilePath;
	}

	public void clearNamespaceDeclarations()
	{
		d_namespaceDeclarations.clear();
	}

	/**
	 * Pairs are appended in call order; a repeated prefix is stored again, not replaced.
	 */
	public void addNamespaceDeclaration(String prefix, String location)
	{
		d_namespaceDeclarations.add(new cpp.stringpair_t(prefix, location));
	}

	public void clearTargetNames()
	{
		d_targetOrder.clear();
	}

	public void addTargetName(String name)
	{
		// Each name gets the map size as its ordinal, so adding "init", "compile", "dist" after
		// clearTargetNames yields 0, 1, 2. getOrderedTargetRefs sorts by these numbers. Re-adding
		// a present name assigns it the current size without growing the map, so that number can
		// equal the one the next new name receives.
		d_targetOrder.put(name, d_targetOrder.size());
	}

	public void buildStarted(BuildEvent event)
	{
	}

	public void buildFinished(BuildEvent event)
	{
	}

	public void targetStarted(BuildEvent event)
	{
	}

	public void targetFinished(BuildEvent event)
	{
	}

	/**
	 * The top-level elements of an imported file run during the parse in an implicit target of
	 * their own, which the project does not keep; it is recorded here by file so that the writer
	 * can save them.
	 */
	public void taskStarted(BuildEvent event)
	{
		Target target = event.getTarget();
		// The project's own implicit target is registered under "" and is skipped. Any other
		// nameless target seen here belongs to an imported file and is keyed by its location's
		// file name, so a later one from the same file replaces an earlier one, and every task
		// event in it re-puts the same value.
		if (event.getProject() == d_project && target != null && target.getName().length() == 0 && target != d_project.getTargets().get(""))
			d_importedImplicitTargets.put(target.getLocation().getFileName(), target);
	}

	public void taskFinished(BuildEvent event)
	{
	}

	public void messageLogged(BuildEvent event)
	{
	}

	/**
	 * Only the string is stored; the base directory of d_project itself is not changed here.
	 */
	public void initBaseDir(String baseDir)
	{
		d_baseDir = baseDir;
	}

	public int[] getTargets()
	{
		return d_hierarchyCache.getTargets();
	}

	public int[] getOrderedTargets()
	{
		return d_hierarchyCache.getOrderedTargets();
	}

	public int[] getTopologicallySortedTargets()
	{
		return d_hierarchyCache.getTopologicallySortedTargets();
	}

	/**
	 * Looks up the name from the project's default attribute through the cache, so the result is
	 * an id like every other target accessor.
	 */
	public int getDefaultTarget()
	{
		String name = d_project.getDefaultTarget();

		return d_hierarchyCache.findTarget(name);
	}

	/**
	 * Unknown ids yield "" instead of null.
	 */
	public String getTargetName(int target_id)
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			return target.getName();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Nothing happens for an unknown id or an unchanged name. The old key is removed from the
	 * table getTargets returns and addOrReplaceTarget registers the same Target under its new
	 * name, then the cache is renamed and every remaining target's depends list is rewritten,
	 * including the renamed target's own. A clash throws before anything is changed.
	 */
	public void setTargetName(int target_id, String name) throws XProjectError
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			String oldName = target.getName();

			if (!oldName.equals(name))
			{
				Hashtable<String, Target> targets = d_project.getTargets();

				if (targets.containsKey(name))
				{
					throw new XProjectError("Target '" + name + "' already exists.");
				}

				targets.remove(oldName);

				target.setName(name);

				d_project.addOrReplaceTarget(target);
				d_hierarchyCache.renameTarget(oldName, name);

				for (Target t : targets.values())
				{
					renameTargetDependency(t, oldName, name);
				}
			}
		}
	}

	/**
	 * Only "description", "if" and "unless" are recognised; any other id, or an unknown target,
	 * gives "".
	 */
	public String getTargetProperty(int target_id, String id)
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target == null)
		{
			return "";
		}

		if (id.equals("description"))
		{
			return target.getDescription();
		}
		if (id.equals("if"))
		{
			return target.getIf();
		}
		if (id.equals("unless"))
		{
			return target.getUnless();
		}

		return "";
	}

	/**
	 * Ids other than the three recognised ones are ignored without error.
	 */
	public void setTargetProperty(int target_id, String id, String value)
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target == null)
		{
			return;
		}

		if (id.equals("description"))
		{
			target.setDescription(value);
		}
		else if (id.equals("if"))
		{
			target.setIf(value);
		}
		else if (id.equals("unless"))
		{
			target.setUnless(value);
		}
	}

	public int[] getTargetDependencies(int target_id)
	{
		return d_hierarchyCache.getTargetDependencies(target_id);
	}

	/**
	 * Entities added later take their Location file name from the owning target (see
	 * addTargetEntity), so borrowing the implicit target's location ties the new target to the
	 * main build file.
	 */
	public int addTarget(String name) throws BuildException
	{
		Target target = new Target();

		target.setName(name);

		// Copy location from the implicit (unnamed) target if it exists.
		Target defaultTarget = d_project.getTargets().get("");

		if (defaultTarget != null)
		{
			target.setLocation(defaultTarget.getLocation());
		}

		// Project.addTarget rejects a name already in use with a BuildException, which is thrown
		// before the cache is touched.
		d_project.addTarget(target);

		return d_hierarchyCache.addTarget(target);
	}

	/**
	 * After the target leaves the project table and the cache, its name is stripped from every
	 * other target's depends list; the dependency cache is then cleared so id-based dependency
	 * lists are recomputed without it.
	 */
	public void removeTarget(int target_id)
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			String name = target.getName();

			d_project.getTargets().remove(name);

			d_hierarchyCache.removeTarget(target_id);

			for (Target t : d_project.getTargets().values())
			{
				removeTargetDependency(t, name);
			}

			d_hierarchyCache.clearDependencyCache();
		}
	}

	public int findTarget(String name)
	{
		return d_hierarchyCache.findTarget(name);
	}

	public int getEntityParentTarget(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			return entity.getParentTargetId();
		}

		return -1;
	}

	/**
	 * Returns -1 when either id is unknown or the dependency is already present; otherwise the
	 * index of the new id in the recomputed list. Example: if the list after adding 9 is [5, 7,
	 * 9], the result is 2.
	 */
	public int addTargetDependency(int target_id, int target_id_to_add)
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			// Check if dependency already exists.
			int[] dependencies = d_hierarchyCache.getTargetDependencies(target_id);

			for (int i = 0; i != dependencies.length; i++)
			{
				if (dependencies[i] == target_id_to_add)
				{
					return -1;
				}
			}

			Target target_to_add = d_hierarchyCache.getTarget(target_id_to_add);

			if (target_to_add != null)
			{
				target.addDependency(target_to_add.getName());

				// Without clearing, the re-read below would return the stale list and the search
				// would miss the new id.
				d_hierarchyCache.clearDependencyCache();

				dependencies = d_hierarchyCache.getTargetDependencies(target_id);

				for (int i = 0; i != dependencies.length; i++)
				{
					if (dependencies[i] == target_id_to_add)
					{
						return i;
					}
				}
			}
		}

		return -1;
	}

	public void removeTargetDependency(int target_id, int target_id_to_remove)
	{
		Target target = d_hierarchyCache.getTarget(target_id);
		Target target_to_remove = d_hierarchyCache.getTarget(target_id_to_remove);

		if (target != null && target_to_remove != null)
		{
			removeTargetDependency(target, target_to_remove.getName());

			d_hierarchyCache.clearDependencyCache();
		}
	}

	public int[] getTargetEntities(int target_id)
	{
		return d_hierarchyCache.getTargetEntities(target_id);
	}

	public int addTargetEntity(int target_id, String type)
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			ComponentHelper componentHelper = ComponentHelper.getComponentHelper(d_project);

			Object entity = componentHelper.createComponent(type);

			RuntimeConfigurable entity_config = new RuntimeConfigurable(entity, type);

			int idx = d_hierarchyCache.addTargetEntity(target_id, entity, entity_config);

			if (idx >= 0)
			{
				if (entity instanceof Task)
				{
					((Task) entity).setLocation(new Location(target.getLocation().getFileName(), 1, 0));
					target.addTask((Task) entity);
					((Task) entity).setOwningTarget(target);
				}
				else
				{
					if (entity instanceof DataType)
					{
						((DataType) entity).setLocation(new Location(target.getLocation().getFileName(), 1, 0));
					}
					target.addDataType(entity_config);
				}
			}

			return idx;
		}

		return -1;
	}

	/**
	 * The cached key must be the very object stored in the target's private children list (a Task
	 * or a RuntimeConfigurable, per addTargetEntity), because List.remove matches by equals. If
	 * the list cannot be reached, neither the cache nor the target is changed.
	 */
	public void removeTargetEntity(int target_id, int entity_id)
	{
		Target target = d_hierarchyCache.getTarget(target_id);
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (target != null && entity != null)
		{
			List<Object> target_children = KProject.getTargetChildren(target);

			Object entityKey = entity.getKey();

			if (target_children != null && entityKey != null)
			{
				d_hierarchyCache.removeTargetEntity(target_id, entity_id);

				target_children.remove(entityKey);
			}
		}
	}

	/**
	 * Swaps the entity with its neighbour in the target's children. Example: with three children,
	 * moving the last one forward gives newIdx 3, which fails the bound check, so false is
	 * returned and the cache is left alone; the cache is moved only after a successful swap.
	 */
	public boolean moveTargetEntity(int target_id, int entity_id, boolean bForward)
	{
		Target target = d_hierarchyCache.getTarget(target_id);
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		boolean success = false;

		if (target != null && entity != null)
		{
			List<Object> target_children = KProject.getTargetChildren(target);

			Object entityKey = entity.getKey();

			if (target_children != null && entityKey != null)
			{
				int currIdx = target_children.indexOf(entityKey);

				if (currIdx != -1)
				{
					// Compute new index location.
					int newIdx = (bForward ? currIdx + 1 : currIdx - 1);

					// Swap.
					int nChildren = target_children.size();

					if (newIdx >= 0 && newIdx < nChildren)
					{
						Collections.swap(target_children, currIdx, newIdx);

						success = true;
					}
				}
			}
		}

		if (success)
		{
			d_hierarchyCache.moveTargetEntity(target_id, entity_id, bForward);
		}

		return success;
	}

	/**
	 * Target.execute runs this target's own tasks; its depends list is not run. Any failure is
	 * rethrown as XProjectError carrying only the message, so the cause and stack trace are
	 * dropped. An unknown id does nothing.
	 */
	public void executeTarget(int target_id) throws XProjectError
	{
		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			try
			{
				target.execute();
			}
			catch (Exception ex)
			{
				throw new XProjectError(ex.getMessage());
			}
		}
	}

	/**
	 * component_flags is a bit mask tested against ET_DATATYPE (2) and ET_TASK (1); for example 3
	 * returns data type names followed by task names, and a name defined in both tables appears
	 * twice. The target id only has to exist; it does not filter the result.
	 */
	public String[] getTargetComponentTypes(int target_id, int component_flags)
	{
		List<String> components = new ArrayList<String>();

		Target target = d_hierarchyCache.getTarget(target_id);

		if (target != null)
		{
			ComponentHelper component_helper = ComponentHelper.getComponentHelper(d_project);

			if ((component_flags & KProject.ET_DATATYPE) != 0)
			{
				Enumeration<String> enumeration = component_helper.getDataTypeDefinitions().keys();

				while (enumeration.hasMoreElements())
				{
					components.add(enumeration.nextElement());
				}
			}
			if ((component_flags & KProject.ET_TASK) != 0)
			{
				Enumeration<String> enumeration = component_helper.getTaskDefinitions().keys();

				while (enumeration.hasMoreElements())
				{
					components.add(enumeration.nextElement());
				}
			}
		}

		return components.toArray(new String[0]);
	}

	/**
	 * Linear scan of the task definitions comparing fully qualified class names; with several
	 * names for one class, which one is returned depends on table iteration order. No match gives
	 * "".
	 */
	public String getTaskNameForClass(String className)
	{
		ComponentHelper component_helper = ComponentHelper.getComponentHelper(d_project);

		for (Map.Entry<String, Class<?>> taskdef : component_helper.getTaskDefinitions().entrySet())
		{
			if (className.equals(taskdef.getValue().getName()))
			{
				return taskdef.getKey();
			}
		}

		return "";
	}

	public int getEntityKind(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			return entity.getKind();
		}

		return KConstants.ENT_ANT_UNKNOWN;
	}

	public String getEntityTagName(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			return entity.getTagName();
		}

		return "";
	}

	public String getEntityClassName(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			return entity.getClassName();
		}

		return "";
	}

	/**
	 * For a macro instance the introspected attribute names of MacroInstance come first, followed
	 * by the macro's declared attributes: one introspected name plus two declared attributes gives
	 * an array of three. A macro with no declared attributes falls through to the plain
	 * introspection branch below. The cast assumes a MacroInstance entity is a KEntityTask.
	 */
	public String[] getEntityPropertyNames(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			Class<?> entityClass = entity.getEntityClass();

			if (entityClass != null)
			{
				String[] propertyNames = null;

				// Handle Macrodef.
				if (entityClass.getName().equals("org.apache.tools.ant.taskdefs.MacroInstance"))
				{
					// Generate property names.
					MacroInstance instance = (MacroInstance) ((KEntityTask) entity).getTask();

					MacroDef def = instance.getMacroDef();

					List<MacroDef.Attribute> attributes = def.getAttributes();

					if (!attributes.isEmpty())
					{
						// Get real property names.
						IntrospectionHelper helper = IntrospectionHelper.getHelper(d_project, entityClass);

						Map<String, Class<?>> attributeMap = helper.getAttributeMap();

						String[] dynamicPropertyNames = attributeMap.keySet().toArray(new String[0]);

						propertyNames = Arrays.copyOf(dynamicPropertyNames, dynamicPropertyNames.length + attributes.size());

						int i = dynamicPropertyNames.length;

						for (MacroDef.Attribute attr : attributes)
						{
							propertyNames[i++] = attr.getName();
						}
					}
				}

				if (null == propertyNames)
				{
					IntrospectionHelper helper = IntrospectionHelper.getHelper(d_project, entityClass);

					Map<String, Class<?>> attributeMap = helper.getAttributeMap();

					propertyNames = attributeMap.keySet().toArray(new String[0]);
				}

				return propertyNames;
			}
		}

		return new String[0];
	}

	/**
	 * Combines the nested element names the introspection helper knows with every registered data
	 * type whose class fits the single parameter of one of the helper's extension point methods.
	 * The TreeSet removes duplicates and returns the names in sorted order.
	 */
	public String[] getEntityComponentTypes(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			Class<?> entityClass = entity.getEntityClass();

			if (entityClass != null)
			{
				// Get general nested elements.
				IntrospectionHelper helper = IntrospectionHelper.getHelper(d_project, entityClass);

				Set<String> componentTypes = new TreeSet<String>();

				componentTypes.addAll(helper.getNestedElementMap().keySet());

				// Check for interface elements.
				List<Method> potentialInterfaceMethods = helper.getExtensionPoints();

				ComponentHelper component_helper = ComponentHelper.getComponentHelper(d_project);

				for (Map.Entry<String, Class<?>> dataType : component_helper.getDataTypeDefinitions().entrySet())
				{
					for (Method method : potentialInterfaceMethods)
					{
						Class<?>[] parameterTypes = method.getParameterTypes();

						if (parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(dataType.getValue()))
						{
							componentTypes.add(dataType.getKey());
						}
					}
				}

				return componentTypes.toArray(new String[0]);
			}
		}

		return new String[0];
	}

	/**
	 * Same set as getEntityComponentTypes, but each name is prefixed with one category character
	 * from getAnnotatedComponentPrefix, so sorting groups names by category before name: a task
	 * named "echo" becomes "1echo". The prefix of a nested element comes from the class its map
	 * entry holds, and the prefix of a data type from its registered class.
	 */
	public String[] getAnnotatedEntityComponentTypes(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			Class<?> entityClass = entity.getEntityClass();

			if (entityClass != null)
			{
				// Get general nested elements.
				IntrospectionHelper helper = IntrospectionHelper.getHelper(d_project, entityClass);

				Set<String> componentTypes = new TreeSet<String>();

				for (Map.Entry<String, Class<?>> entry : helper.getNestedElementMap().entrySet())
				{
					componentTypes.add(getAnnotatedComponentPrefix(entry.getValue()) + entry.getKey());
				}

				// Check for interface elements.
				List<Method> potentialInterfaceMethods = helper.getExtensionPoints();

				ComponentHelper component_helper = ComponentHelper.getComponentHelper(d_project);

				for (Map.Entry<String, Class<?>> dataType : component_helper.getDataTypeDefinitions().entrySet())
				{
					for (Method method : potentialInterfaceMethods)
					{
						Class<?>[] parameterTypes = method.getParameterTypes();

						if (parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(dataType.getValue()))
						{
							componentTypes.add(getAnnotatedComponentPrefix(dataType.getValue()) + dataType.getKey());
						}
					}
				}

				return componentTypes.toArray(new String[0]);
			}
		}

		return new String[0];
	}

	public int[] getEntityChildren(int entity_id)
	{
		return d_hierarchyCache.getEntityChildren(entity_id);
	}

	/**
	 * The child is created through the introspection helper of the entity's effective parent
	 * object, which is what decides which element names are accepted. The child's config joins the
	 * parent's config only when the cache accepted it. A new MacroDef attribute is also pushed
	 * into the definition already registered for that macro.
	 */
	public int addChildEntity(int entity_id, String type)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);
		RuntimeConfigurable entity_config = (entity != null) ? entity.getConfig() : null;

		if (entity != null && entity_config != null)
		{
			int idx = -1;

			int entity_parent_target = d_hierarchyCache.getEntityParentTarget(entity_id);

			if (entity_parent_target != -1)
			{
				Target target = d_hierarchyCache.getTarget(entity_parent_target);

				if (target != null)
				{
					Object parentObject = entity.getEffectiveParentObject();

					if (parentObject != null)
					{
						Class<?> parentClass = parentObject.getClass();

						IntrospectionHelper introspection_helper = IntrospectionHelper.getHelper(d_project, parentClass);

						Object child_entity = introspection_helper.createElement(d_project, parentObject, type);

						RuntimeConfigurable child_entity_config = new RuntimeConfigurable(child_entity, type);

						if (child_entity instanceof DataType)
						{
							((DataType) child_entity).setLocation(new Location(target.getLocation().getFileName(), 1, 0));
						}

						idx = d_hierarchyCache.addChildEntity(entity_id, child_entity, child_entity_config);

						if (idx >= 0)
						{
							entity_config.addChild(child_entity_config);
						}

						// Handle special case.
						if (child_entity instanceof MacroDef.Attribute && parentObject instanceof MacroDef)
						{
							updateMacroDefAddedAttribute(parentObject, child_entity);
						}
					}
				}
			}

			return idx;
		}

		return -1;
	}

	/**
	 * The cache is updated first; the child's config is then removed from the parent's private
	 * children list, matched by equals.
	 */
	public void removeChildEntity(int entity_id, int child_entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);
		KEntity child_entity = d_hierarchyCache.getEntity(child_entity_id);

		if (entity != null && child_entity != null)
		{
			d_hierarchyCache.removeChildEntity(entity_id, child_entity_id);

			RuntimeConfigurable entity_config = entity.getConfig();
			RuntimeConfigurable child_entity_config = child_entity.getConfig();

			if (entity_config != null && child_entity_config != null)
			{
				List<RuntimeConfigurable> entity_config_children = KProject.getConfigChildren(entity_config);

				if (entity_config_children != null)
				{
					entity_config_children.remove(child_entity_config);
				}
			}
		}
	}

	/**
	 * Same neighbour swap as moveTargetEntity, applied to the parent config's children list; the
	 * cache is moved only when the swap happened.
	 */
	public boolean moveChildEntity(int entity_id, int child_entity_id, boolean bForward)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);
		KEntity child_entity = d_hierarchyCache.getEntity(child_entity_id);

		boolean success = false;

		if (entity != null && child_entity != null)
		{
			RuntimeConfigurable entity_config = entity.getConfig();
			RuntimeConfigurable child_entity_config = child_entity.getConfig();

			if (entity_config != null && child_entity_config != null)
			{
				List<RuntimeConfigurable> entity_config_children = KProject.getConfigChildren(entity_config);

				if (entity_config_children != null)
				{
					int currIdx = entity_config_children.indexOf(child_entity_config);

					if (currIdx != -1)
					{
						// Compute new index location.
						int newIdx = (bForward ? currIdx + 1 : currIdx - 1);

						// Swap.
						int nChildren = entity_config_children.size();

						if (newIdx >= 0 && newIdx < nChildren)
						{
							Collections.swap(entity_config_children, currIdx, newIdx);

							success = true;
						}
					}
				}
			}
		}

		if (success)
		{
			d_hierarchyCache.moveChildEntity(entity_id, child_entity_id, bForward);
		}

		return success;
	}

	public String getEntityPropertyValue(int entity_id, String id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			return entity.getPropertyValue(id);
		}

		return "";
	}

	/**
	 * The returned boolean comes from entity.affectsLibraries(id), not from whether the value was
	 * accepted; false only for an unknown entity or a property that does not affect libraries.
	 */
	public boolean setEntityPropertyValue(int entity_id, String id, String value)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			entity.setPropertyValue(id, value);

			return entity.affectsLibraries(id);
		}

		return false;
	}

	public boolean setEntityPropertyDefault(int entity_id, String id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			entity.setPropertyDefault(id);

			return entity.affectsLibraries(id);
		}

		return false;
	}

	/**
	 * Returns the attribute's type as a class name. If getAttributeType throws, the empty catch
	 * falls through to "java.lang.String", so any name it rejects also reports as a string; "id"
	 * with no known type reports as a string as well. "" comes back only for a null type on other
	 * names, or when the entity or its class is missing.
	 */
	public String getEntityPropertyType(int entity_id, String id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			Class<?> entityClass = entity.getEntityClass();

			if (entityClass != null)
			{
				IntrospectionHelper helper = IntrospectionHelper.getHelper(d_project, entityClass);

				try
				{
					Class<?> atype = helper.getAttributeType(id);

					if (atype != null)
					{
						return atype.getName();
					}
					else if (!id.equals("id")) // "id" is treated as a string attribute.
					{
						return "";
					}
				}
				catch (Throwable ex)
				{
				}

				return "java.lang.String";
			}
		}

		return "";
	}

	/**
	 * The force-overwrite flag is static, so it applies to every KModifiedPropertyHelper while
	 * set; it is switched on only around this single synchronization.
	 */
	public void synchronizeEntityProperties(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			// Force overwriting of existing property values while synchronizing.
			KModifiedPropertyHelper.setForceOverwrite(true);
			entity.synchronizeProperties();
			KModifiedPropertyHelper.setForceOverwrite(false);
		}
	}

	/**
	 * Reports whether the introspection helper says the entity's class accepts nested character
	 * data; false for unknown entities or a missing class.
	 */
	public boolean isEntityTextDataSupported(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			Class<?> entityClass = entity.getEntityClass();

			if (entityClass != null)
			{
				IntrospectionHelper helper = IntrospectionHelper.getHelper(d_project, entityClass);

				return helper.supportsCharacters();
			}
		}

		return false;
	}

	public String getEntityTextData(int entity_id)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			return entity.getTextData();
		}

		return "";
	}

	public void setEntityTextData(int entity_id, String data)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			entity.setTextData(data);
		}
	}

	public String[] getSourceDirs()
	{
		return d_hierarchyCache.getSourceDirs();
	}

	public String[] getSourcePaths(boolean include_full_paths, int entity_types_mask) throws XProjectError
	{
		return d_hierarchyCache.getSourcePaths(include_full_paths, entity_types_mask);
	}

	public int[] getEncodedSourcePaths(boolean include_full_paths, int entity_types_mask) throws XProjectError
	{
		return d_hierarchyCache.getEncodedSourcePaths(include_full_paths, entity_types_mask);
	}

	public String[] getLibraryPaths(int entity_id)
	{
		return d_hierarchyCache.getLibraryPaths(entity_id);
	}

	public String[] getDestFilePaths(int entity_id)
	{
		return d_hierarchyCache.getDestFilePaths(entity_id);
	}

	/**
	 * Walks the depends enumeration twice, once to count and once to fill, so the array keeps
	 * declaration order. An unknown name gives an empty array.
	 */
	public String[] getTargetDependencies(String target_name)
	{
		Target target = d_project.getTargets().get(target_name);

		if (target != null)
		{
			int count = 0;

			Enumeration<String> enumeration = target.getDependencies();

			while (enumeration.hasMoreElements())
			{
				count++;

				enumeration.nextElement();
			}

			String[] deps = new String[count];

			int j = 0;

			enumeration = target.getDependencies();

			while (enumeration.hasMoreElements())
			{
				deps[j++] = enumeration.nextElement();
			}

			return deps;
		}

		return new String[0];
	}

	public int[] getCompilationEntities()
	{
		return d_hierarchyCache.getCompilationEntities();
	}

	public void addEntityLibraryPath(int entity_id, String path)
	{
		KEntity entity = d_hierarchyCache.getEntity(entity_id);

		if (entity != null)
		{
			entity.addLibraryPath(path);
		}
	}

	/**
	 * Builds one "key=value" string per project property, writing "<null>" for a null value, then
	 * sorts the whole strings. The sort runs over the complete text, so "a.b=x" comes before "a=y"
	 * because '.' sorts below '='.
	 */
	public String[] getProjectProperties()
	{
		Hashtable<String, Object> properties = d_project.getProperties();

		String[] property_descriptions = null;

		if (properties != null)
		{
			property_descriptions = new String[properties.size()];

			int j = 0;

			for (Map.Entry<String, Object> entry : properties.entrySet())
			{
				StringBuilder description = new StringBuilder();

				description.append(entry.getKey()).append("=");

				Object value = entry.getValue();

				if (value != null)
				{
					description.append(value.toString());
				}
				else
				{
					description.append("<null>");
				}

				property_descriptions[j] = description.toString();

				j++;
			}
		}

		if (property_descriptions == null)
		{
			property_descriptions = new String[0];
		}
		else
		{
			Arrays.sort(property_descriptions);
		}

		return property_descriptions;
	}

	/**
	 * Used by the writer; null when no implicit target was recorded for that file name.
	 */
	Target getImportedImplicitTarget(String fileName)
	{
		return d_importedImplicitTargets.get(fileName);
	}

	void save()
	{
		new KProjectWriter(this, d_projectFilePath).write();
	}

	/**
	 * Expands ${...} references using the project's current properties; references to undefined
	 * properties stay in the text.
	 */
	public String resolveProperties(String value)
	{
		return d_project.replaceProperties(value);
	}

	/**
	 * Each probe throws when the field or class is absent, the catch swallows it and success stays
	 * false, so any single missing piece produces the error. The reflective helpers below swallow
	 * their own failures and return null or false instead of reporting them.
	 */
	public void checkAntCompatibility() throws XProjectError
	{
		boolean success = false;

		try
		{
			// Check for existence of the private fields that we make use of.

			Target.class.getDeclaredField("children");
			RuntimeConfigurable.class.getDeclaredField("children");
			RuntimeConfigurable.class.getDeclaredField("attributeMap");
			Target.class.getDeclaredField("dependencies");
			MacroDef.class.getDeclaredField("name");
			Javac.class.getDeclaredField("compileClasspath");

			Class<?> myAntTypeDefinition = Class.forName("org.apache.tools.ant.taskdefs.MacroDef$MyAntTypeDefinition");

			if (myAntTypeDefinition != null)
			{
				myAntTypeDefinition.getDeclaredField("macroDef");

				success = true;
			}

		}
		catch (Throwable ex)
		{
		}

		if (!success)
		{
			throw new XProjectError("Configured Ant installation is not compatible with IntegraStudio.");
		}
	}

	/**
	 * Returns the Target's private children list itself, so changes to it change the target.
	 * Returns null if the field cannot be read; callers check for that.
	 */
	public static List<Object> getTargetChildren(Target target)
	{
		try
		{
			Field children_field = Target.class.getDeclaredField("children");
			children_field.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<Object> target_children = (List<Object>) children_field.get(target);
			return target_children;
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	/**
	 * Returns the config's own private children list, or null if reflection fails.
	 */
	public static List<RuntimeConfigurable> getConfigChildren(RuntimeConfigurable entity_config)
	{
		try
		{
			Field children_field = RuntimeConfigurable.class.getDeclaredField("children");
			children_field.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<RuntimeConfigurable> entity_config_children = (List<RuntimeConfigurable>) children_field.get(entity_config);
			return entity_config_children;
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	/**
	 * True once the config's private attribute map exists; false while it is null or when
	 * reflection fails.
	 */
	public static boolean isConfigAttributesInitialized(RuntimeConfigurable entity_config)
	{
		try
		{
			Field attributeMapField = RuntimeConfigurable.class.getDeclaredField("attributeMap");
			attributeMapField.setAccessible(true);

			return (attributeMapField.get(entity_config) != null);
		}
		catch (Exception ex)
		{
		}

		return false;
	}

	/**
	 * Targets with a recorded ordinal come first, in ordinal order; the rest follow in name order.
	 * Example: with {"b":0, "a":1} and targets a, b, c and the implicit "", the result is b, a,
	 * "", c. Ordinals are small non-negative map sizes, so the subtraction cannot overflow.
	 */
	public Target[] getOrderedTargetRefs()
	{
		final Hashtable<String, Target> targets = d_project.getTargets();

		final HashMap<String, Integer> targetOrder = d_targetOrder;

		Target[] targetArray = targets.values().toArray(new Target[0]);

		// Custom sort.
		Arrays.sort(targetArray, new Comparator<Target>()
		{
			public int compare(Target t1, Target t2)
			{
				String name1 = t1.getName();
				String name2 = t2.getName();

				Integer order1 = targetOrder.get(name1);
				Integer order2 = targetOrder.get(name2);

				if (order1 == null)
				{
					if (order2 == null)
					{
						// Lexicographic order.
						return name1.compareTo(name2);
					}

					// Move to last.
					return 1;
				}

				if (order2 == null)
				{
					// Move to last.
					return -1;
				}

				return order1 - order2;
			}
		});

		return targetArray;
	}

	/********************************** Private ********************************/
	private static void clearTargetDependencies(Target target)
	{
		try
		{
			// setDepends adds to the existing list, so the private list is nulled first and the
			// following setDepends starts from empty; addDependency creates a new list when it
			// finds null.
			Field dependenciesField = Target.class.getDeclaredField("dependencies");
			dependenciesField.setAccessible(true);
			dependenciesField.set(target, null);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The first pass only checks whether oldName is present, so targets that do not depend on it
	 * are left alone. When it is present, the list is rebuilt with the name substituted and set
	 * again: "init,compile" with compile renamed to build becomes "init,build".
	 */
	private void renameTargetDependency(Target target, String oldName, String newName)
	{
		boolean bFound = false;

		Enumeration<String> enumeration = target.getDependencies();

		while (enumeration.hasMoreElements())
		{
			String name = enumeration.nextElement();

			if (name.equals(oldName))
			{
				bFound = true;
			}
		}

		if (bFound)
		{
			StringBuilder dependencies = new StringBuilder();

			int j = 0;

			enumeration = target.getDependencies();

			while (enumeration.hasMoreElements())
			{
				if (j != 0)
				{
					dependencies.append(",");
				}

				String name = enumeration.nextElement();

				// Rename.
				if (name.equals(oldName))
				{
					name = newName;
				}

				dependencies.append(name);

				j++;
			}

			clearTargetDependencies(target);

			target.setDepends(dependencies.toString());
		}
	}

	/**
	 * Rebuilds the list without every occurrence of nameToRemove, placing commas only between kept
	 * names: "init,compile,test" minus "compile" becomes "init,test".
	 */
	private void removeTargetDependency(Target target, String nameToRemove)
	{
		boolean bFound = false;

		Enumeration<String> enumeration = target.getDependencies();

		while (enumeration.hasMoreElements())
		{
			String name = enumeration.nextElement();

			if (name.equals(nameToRemove))
			{
				bFound = true;
			}
		}

		if (bFound)
		{
			StringBuilder dependencies = new StringBuilder();

			int j = 0;

			enumeration = target.getDependencies();

			while (enumeration.hasMoreElements())
			{
				String name = enumeration.nextElement();

				// Reconstruct.
				if (!name.equals(nameToRemove))
				{
					if (j != 0)
					{
						dependencies.append(",");
					}

					dependencies.append(name);

					j++;
				}
			}

			clearTargetDependencies(target);

			target.setDepends(dependencies.toString());
		}
	}

	/**
	 * The tests run in order and the first match wins, so a class that is both a Task and a
	 * Condition gets the Task prefix. Each ET value indexes the array: ET_TASK 1 gives "1",
	 * ET_CONDITION 8 gives "8", ET_UNKNOWN 12 gives "C". Because '9' sorts below 'A', the prefixed
	 * names sort by ascending category number.
	 */
	private String getAnnotatedComponentPrefix(Class<?> clz)
	{
		String[] prefixes = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C" };
		String prefix = "";

		if (Task.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_TASK];
		}
		else if (org.apache.tools.ant.taskdefs.condition.Condition.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_CONDITION];
		}
		else if (org.apache.tools.ant.types.selectors.FileSelector.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_FILE_SELECTOR];
		}
		else if (DataType.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_DATATYPE];
		}
		else if (FilterReader.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_FILTER_READER];
		}
		else if (TokenFilter.Filter.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_TOKEN_FILTER_FILTER];
		}
		else if (Tokenizer.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_TOKENIZER];
		}
		else if (Path.PathElement.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_PATH_ELEMENT];
		}
		else if (FileNameMapper.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_FILENAME_MAPPER];
		}
		else if (PatternSet.NameEntry.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_PATTERNSET_NAMEENTRY];
		}
		else if (Manifest.class.isAssignableFrom(clz))
		{
			prefix = prefixes[KProject.ET_MANIFEST];
		}
		else
		{
			prefix = prefixes[KProject.ET_UNKNOWN];
		}

		return prefix;
	}

	/**
	 * The macro's registered type definition holds a MacroDef of its own in a private field. The
	 * private name and the URI form the component name used to find that definition, and the new
	 * attribute is added to the held MacroDef as well. Any reflective or Ant failure is swallowed
	 * and leaves the definition unchanged.
	 */
	private void updateMacroDefAddedAttribute(Object parentObjectBefore, Object childObject)
	{
		try
		{
			Class<?> myAntTypeDefinition = Class.forName("org.apache.tools.ant.taskdefs.MacroDef$MyAntTypeDefinition");

			if (myAntTypeDefinition != null)
			{
				MacroDef parentObject = (MacroDef) parentObjectBefore;

				MacroDef.Attribute childAttribute = (MacroDef.Attribute) childObject;

				ComponentHelper component_helper = ComponentHelper.getComponentHelper(d_project);

				Field nameField = MacroDef.class.getDeclaredField("name");
				nameField.setAccessible(true);
				String name = (String) nameField.get(parentObject);

				AntTypeDefinition def = component_helper.getDefinition(ProjectHelper.genComponentName(parentObject.getURI(), name));

				Field macroDefField = myAntTypeDefinition.getDeclaredField("macroDef");
				macroDefField.setAccessible(true);
				MacroDef antDefParent = (MacroDef) macroDefField.get(def);

				// Assign a placeholder name before registering the attribute.
				childAttribute.setName("newAttributeName");

				// addConfiguredAttribute requires a name, which is why the placeholder is set
				// first.
				antDefParent.addConfiguredAttribute(childAttribute);
			}
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * Nulls the task's private compile classpath so anything set earlier is dropped; failures are
	 * ignored.
	 */
	public static void clearJavacClasspath(Javac javacTask)
	{
		try
		{
			Field compileClasspathField = Javac.class.getDeclaredField("compileClasspath");
			compileClasspathField.setAccessible(true);

			compileClasspathField.set(javacTask, null);
		}
		catch (Exception ex)
		{
		}
	}

	/******************************** Private Constants *******************************/
	private static final int ET_TASK = 1;
	/**
	 * ET_TASK (1) and ET_DATATYPE (2) double as bit flags in getTargetComponentTypes, and every
	 * value from 1 to 12 indexes the prefix array in getAnnotatedComponentPrefix, so none may go
	 * above 12.
	 */
	private static final int ET_DATATYPE = 2;
	private static final int ET_FILE_SELECTOR = 9;
	private static final int ET_CONDITION = 8;
	private static final int ET_FILTER_READER = 3;
	private static final int ET_TOKEN_FILTER_FILTER = 4;
	private static final int ET_TOKENIZER = 5;
	private static final int ET_PATH_ELEMENT = 6;
	private static final int ET_FILENAME_MAPPER = 7;
	private static final int ET_PATTERNSET_NAMEENTRY = 10;
	private static final int ET_MANIFEST = 11;
	private static final int ET_UNKNOWN = 12;

	/******************************** Private Members *******************************/
	private String			d_baseDir = ".";
	/**
	 * The path save writes back to.
	 */
	private String			d_projectFilePath;
	private Project			d_project;
	private ProjectHelper		d_projectHelper;
	/**
	 * Maps the integer ids used throughout to Targets and KEntity wrappers; it must be kept in
	 * step with every change made to the Ant model.
	 */
	private KProjectHierarchyCache	d_hierarchyCache;

	private cpp.stringpairs_t	d_namespaceDeclarations;
	/**
	 * Target name to ordinal, filled by addTargetName and read by getOrderedTargetRefs.
	 */
	private HashMap<String, Integer> d_targetOrder;
	/**
	 * Implicit targets of imported files keyed by location file name, filled by taskStarted during
	 * parsing.
	 */
	private HashMap<String, Target> d_importedImplicitTargets = new HashMap<String, Target>();
}
