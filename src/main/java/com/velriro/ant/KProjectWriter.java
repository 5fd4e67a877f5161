package com.velriro.ant;

import com.velriro.utils.cpp;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.util.FileNameMapper;

/**
 * Writes a KProject back out as build-script XML, keeping one open writer per file path so that
 * each target lands in the file it was read from.
 */
public class KProjectWriter
{
	public KProjectWriter(KProject project, String projectFilePath)
	{
		d_project        = project;
		d_path2writer    = new HashMap<String,KFileWriter>();
		d_projectFilePath = projectFilePath;
		d_writtenTargetNames = new HashSet<String>();
	}

	/**
	 * All content is written before any writer is finalized, because targets from different files
	 * interleave and a writer stays open until the end. The writers are finalized even when writing
	 * fails.
	 */
	public void write()
	{
		try
		{
			writeProject ();
		}
		finally
		{
			finalizeAllWriters();
		}
	}

	/**
	 * Collects all info to be written to build script files and creates those files.
	 */
	private void writeProject()
	{
		KFileWriter main_writer = getWriter(d_projectFilePath, true);

		// The target named "" holds elements that sit outside any target. They go into the main
		// file before the named targets. The project's description is not written apart from them:
		// Ant reads it from the <description> elements that the targets keep.
		Target initTarget = d_project.getProject().getTargets().get("");
		if (initTarget != null)
			writeTargetData(initTarget, main_writer);

		List<Target> targets = Arrays.asList(d_project.getOrderedTargetRefs());
		for (Iterator<Target> i = targets.iterator(); i.hasNext(); )
		{
			Target target = i.next();
			// The unnamed target was already written above, so it is skipped here to avoid
			// emitting its children twice.
			if (target.getName().length() > 0) // Skipping unnamed targets.
			{
				writeTarget(target);
			}
		}
	}

	private void writeTarget(Target target)
	{
		// The location of the target's declaration picks the output file, so a target from an
		// imported file gets its own writer, whose project tag takes that file's own project name
		// and none of the main project's attributes.
		String targetFileName = target.getLocation().getFileName();
		KFileWriter writer = getWriter(targetFileName, false);
		String targetName = target.getName();
		// Ant also keeps a target of an imported file as "<prefix>.<name>", with the same location.
		// The prefix is the file's project name, or the main project's when the file has none. Each
		// target is written once, under the name that it has in its file.
		String nameInFile = targetName;
		if (!targetFileName.equals(d_projectFilePath))
		{
			String prefix = getProjectName(targetFileName);
			if (prefix == null)
				prefix = d_project.getProject().getName();
			if (prefix != null && targetName.startsWith(prefix + "."))
				nameInFile = targetName.substring(prefix.length() + 1);
			if (!d_writtenTargetNames.add(targetFileName + ":" + nameInFile))
				return;
		}
		try
		{
			writer.writeIndent();
			writer.writeText("<target ");
			if (nameInFile != null && nameInFile.length() > 0)
				writer.writeProperty("name", nameInFile);
			// Dependencies are joined with commas and no spaces, e.g. {"init", "compile"} gives
			// depends="init,compile".
			String[] dependencies = d_project.getTargetDependencies(targetName);
			if (dependencies.length > 0)
			{
				StringBuilder sb = new StringBuilder();
				for (int id = 0; id != dependencies.length; ++id)
				{
					if (id != 0)
						sb.append(",");
					sb.append(dependencies[id]);
				}
				writer.writeProperty("depends", sb.toString());
			}
			String description = target.getDescription();
			if (description != null && description.length() > 0)
				writer.writeProperty("description", description);
			String ifAttribute = target.getIf();
			if (ifAttribute != null && ifAttribute.length() > 0)
				writer.writeProperty("if", ifAttribute);
			String unlessAttribute = target.getUnless();
			if (unlessAttribute != null && unlessAttribute.length() > 0)
				writer.writeProperty("unless", unlessAttribute);
			writer.writeText(">\n");
		}
		catch (Exception e)
		{
		}

		// Failures while writing the opening tag are swallowed, so the children and the closing
		// tag are still written.
		writeTargetData(target, writer);
		try
		{
			writer.writeIndent();
			writer.writeText("</target>\n");
		}
		catch (Exception e)
		{
		}
	}

	private void writeTargetData(Target target, KFileWriter writer)
	{
		// Children of the target are taken through KProject.getTargetChildren
		List<Object> children = KProject.getTargetChildren(target);
		for (Iterator<Object> i = children.iterator(); i.hasNext(); )
		{
			Object child = i.next();
			RuntimeConfigurable rc = null;

			if (child instanceof UnknownElement)
			{
				UnknownElement ue = (UnknownElement) child;

				// Trying to replace `child' with an object representing task or data-type
				// that will make proper markup in resulting XML file
				child = ue.getRealThing();
				// maybeConfigure runs only when no real object exists yet. If it fails, the
				// element is kept as an UnknownElement below.
				if (child == null)
				{
					try
					{
						// Calling this method will cause UnknownElement to be replaced with
						// an actual task or data-type object. But only if class is available
						ue.maybeConfigure();

						child = ue.getRealThing();
					}
					catch (Exception e)
					{
					}
				}

				// If actual element is not something we can save
				if (child == null || child instanceof DataType || child instanceof FileNameMapper)
				{
					// Leaving the UnknownElement in place. Just this element will
					// contain parameters in XML as read.
					child = ue;
				}
			}

			if (child != null)
			{
				if (child instanceof RuntimeConfigurable)
					rc = (RuntimeConfigurable) child;
				else if (child instanceof Task)
					rc = ((Task) child).getRuntimeConfigurableWrapper();

				if (rc != null)
					writeChildData(rc, writer);
			}
		}
	}

	private void writeChildData(RuntimeConfigurable rc, KFileWriter writer)
	{
		writer.increaseIndentLevel();
		String elementTag = rc.getElementTag();
		String primaryAttribute = "";
		// For a property element, "value" is the primary attribute, which is written even when
		// empty. Other empty attributes are dropped.
		if (elementTag.equals("property"))
			primaryAttribute = "value";

		try
		{
			writer.writeIndent();
			writer.writeText("<");
			writer.writeText(elementTag);
			writer.writeText(" ");
		}
		catch (Exception e)
		{
		}

		Hashtable<String, Object> attributes = rc.getAttributeMap();

		if (attributes != null)
			writeAttributes(attributes, primaryAttribute, writer);

		// Text is trimmed. An element with neither text nor children is closed with "/>".
		String text = rc.getText().toString().trim();

		Enumeration<?> children = rc.getChildren();

		if ((text != null && text.length() > 0) || children.hasMoreElements())
		{
			try
			{
				writer.writeText(" >\n");

				if (text != null && text.length() > 0)
				{
					writer.writeIndent();
					writer.writeNodeData(text);
					writer.writeText("\n");
				}
			}
			catch (Exception e)
			{
			}

			while (children.hasMoreElements())
				writeChildData((RuntimeConfigurable) children.nextElement(), writer);

			try
			{
				writer.writeIndent();
				writer.writeText("</");
				writer.writeText(elementTag);
				writer.writeText(">\n");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				writer.writeText(" />\n");
			}
			catch (Exception e)
			{
			}
		}

		writer.decreaseIndentLevel();
	}

	private void writeAttributes(Hashtable<String,Object> attributes, String primaryAttribute, KFileWriter writer)
	{
		// Attributes go one indent level deeper than the element's tag, each on its own line.
		writer.increaseIndentLevel();
		Set<Entry<String,Object>> set = attributes.entrySet();
		for (Iterator<Entry<String,Object>> i = set.iterator(); i.hasNext(); )
		{
			Entry<String,Object> entry = i.next();
			String name = entry.getKey();
			Object value = entry.getValue();
			try
			{
				// This keeps a non-null value that is either non-empty or belongs to the primary
				// attribute. For example, value="" on a property is kept, while an empty name is
				// dropped.
				if (value != null && !(value.toString().isEmpty() && !name.equals(primaryAttribute)))
				{
					writer.writeText("\n");
					writer.writeIndent();
					writer.writeProperty(name, value.toString());
				}
			}
			catch (Exception e) {
			}
		}
		writer.decreaseIndentLevel();
	}
	/**
	 * The first request for a path creates the file, writes the opening project tag and raises the
	 * indent by one. If the file cannot be created, an IllegalStateException carries the cause and
	 * nothing is cached for that path.
	 */
	private KFileWriter getWriter(String filePath, boolean bProject)
	{
		KFileWriter writer = d_path2writer.get(filePath);
		if (writer == null)
		{
			try
			{
				writer = new KFileWriter(filePath);
				d_path2writer.put(filePath, writer);

				writer.writeText("<project ");
				if (bProject)
				{
					String projectName = d_project.getProject().getName();
					if (projectName != null && projectName.length() > 0)
						writer.writeProperty("name", projectName);
					String defTarget = d_project.getProject().getDefaultTarget();
					if (defTarget != null && defTarget.length() > 0)
						writer.writeProperty("default", defTarget);
					String basedir = d_project.getBaseDir();
					if (basedir.length() > 0)
						writer.writeProperty("basedir", basedir);
					Iterator<cpp.stringpair_t> i = d_project.getNamespaceDeclarations().iterator();
					while (i.hasNext())
					{
						cpp.stringpair_t pair = i.next();
						writer.writeProperty("xmlns:" + pair.first, pair.second);
					}
				}
				else
				{
					String projectName = getProjectName(filePath);
					if (projectName != null)
						writer.writeProperty("name", projectName);
				}
				writer.writeText(">\n");
				writer.increaseIndentLevel();

				// An imported file's top-level elements go before its targets.
				Target implicitTarget = d_project.getImportedImplicitTarget(filePath);
				if (implicitTarget != null)
					writeTargetData(implicitTarget, writer);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		return writer;
	}

	/**
	 * Ant sets the property ant.file.<name> to the path of each named project file. Returns the
	 * name of the project in the given file, or null when it has none.
	 */
	private String getProjectName(String filePath)
	{
		for (Entry<String,Object> entry : d_project.getProject().getProperties().entrySet())
		{
			if (entry.getKey().startsWith("ant.file.") && filePath.equals(entry.getValue()))
				return entry.getKey().substring("ant.file.".length());
		}
		return null;
	}

	private void finalizeAllWriters()
	{
		Collection<KFileWriter> writers = d_path2writer.values();
		for (Iterator<KFileWriter> i = writers.iterator(); i.hasNext(); )
		{
			KFileWriter writer = i.next();
			// This undoes the indent increase made in getWriter when the file was opened.
			writer.decreaseIndentLevel();
			writer.finalize();
		}
	}

	final KProject 			   d_project;
	final String 			   d_projectFilePath;
	final Map<String,KFileWriter> d_path2writer;
	final Set<String> 		   d_writtenTargetNames;
}
