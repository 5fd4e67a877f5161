/*
 * Wraps an Ant task as a KEntity and answers the entity's questions about sources, libraries and
 * output from the concrete task type: a Javac task has source directories, source files and a
 * classpath, and a Jar task has a destination file. The source file list comes from calling
 * non-public Javac, DirectoryScanner and MatchingTask methods through reflection, in the order
 * reset, scan, then read Javac's file list. Classpath edits go through the inherited property
 * accessors, and onBeforeSetPropertyValue empties Javac's classpath before a new one is set.
 * Top-level Property tasks can be re-executed from their current attributes with
 * synchronizeProperties.
 */
package com.velriro.ant;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.Path;

/*
	ant task object
*/

public class KEntityTask extends KEntity
{
	/**
	 * The project and the runtime configuration both come from the task itself; key and
	 * parentTargetId go unchanged to KEntity.
	 */
	public KEntityTask(Task task, Object key, int parentTargetId)
	{
		super(task.getProject(), key, parentTargetId);
		d_config = task.getRuntimeConfigurableWrapper();
		d_object = task;
	}

	public int getKind()
	{
		return KConstants.ENT_ANT_TASK;
	}

	public RuntimeConfigurable getConfig()
	{
		return d_config;
	}

	public Task getTask()
	{
		return d_object;
	}

	/**
	 * Only a Javac task reports sources and libraries, and only a Jar task reports a destination
	 * file.
	 */
	public boolean hasSources()
	{
		return d_object instanceof Javac;
	}

	public boolean hasLibraries()
	{
		return d_object instanceof Javac;
	}
	
	public boolean hasDestFile()
	{
		return d_object instanceof Jar;
	}
	
	public Object getEffectiveParentObject()
	{
		return d_object;
	}

	/**
	 * The attribute name is compared without regard to case, so "ClassPath" or "CLASSPATHREF" on a
	 * Javac task returns true.
	 */
	public boolean affectsLibraries(String attrName)
	{
		if (d_object instanceof Javac)
		{
			return (attrName.equalsIgnoreCase("classpath") || attrName.equalsIgnoreCase("classpathref"));
		}

		return false;
	}

	/**
	 * Returns an empty array when the task is not Javac or has no srcdir.
	 */
	public String [] getSourceDirs()
	{
		if (d_object instanceof Javac)
		{
			Javac javac = (Javac)d_object;
			Path srcdir = javac.getSrcdir();
			if (srcdir != null)
			{
				return srcdir.list();
			}
		}

		return new String[0];
	}

	/**
	 * For each srcdir entry the task's directory scanner supplies the included files, and Javac's
	 * scanDir adds them to its file list; the result is whatever list Javac holds afterwards. The
	 * argument only controls whether each scanner is cleared and rescanned first.
	 */
	public File [] getSourcePaths(boolean systemDirsAsGeneric) throws XProjectError
	{
		if (d_object instanceof Javac)
		{
			Javac javac = (Javac)d_object;
			Path srcdir = javac.getSrcdir();
			Project project = javac.getProject();

			if (srcdir != null)
			{
				Class<?> javacClass = Javac.class;
				Class<?> dirScannerClass = DirectoryScanner.class;

				try
				{
					// All three methods are looked up before any call, so an Ant build that lacks
					// one fails here with NoSuchMethodException. setAccessible is needed because
					// they are not public.
					Method clearResultsMethod = dirScannerClass.getDeclaredMethod("clearResults");
													clearResultsMethod.setAccessible(true);
					Method resetFileListsMethod = javacClass.getDeclaredMethod("resetFileLists");
													resetFileListsMethod.setAccessible(true);
					Method scanDirMethod = javacClass.getDeclaredMethod("scanDir", File.class, File.class, String[].class);
													scanDirMethod.setAccessible(true);

					// Resetting first makes the list returned at the end hold only the files added
					// by this pass.
					resetFileListsMethod.invoke(javac);
                
					String [] sourceDirs = srcdir.list();
					for (int i = 0; i != sourceDirs.length; ++i)
					{
						// Relative srcdir entries are resolved against the project's base
						// directory.
						File srcdirFile = project.resolveFile(sourceDirs[i]);
						if (srcdirFile != null)
						{
							DirectoryScanner scanner = getDirectoryScanner(srcdirFile);
							if (scanner != null)
							{
								// rescan only when asked; otherwise reuse the scanner's previous results
								if (systemDirsAsGeneric)
								{
									clearResultsMethod.invoke(scanner);
									scanner.scan();
								}

								// Included file names are relative to the scanner's base, which is
								// why srcdirFile is also passed as the base to scanDir.
								String[] files = scanner.getIncludedFiles();
								if (files != null)
								{
									scanDirMethod.invoke(javac, srcdirFile, srcdirFile, files);
								}
							}
						}
					}
				}

				catch (InvocationTargetException e)
				{
					// The exception thrown inside the invoked method is the cause of the wrapper,
					// so its text is the one reported.
					Throwable exc = e.getCause();
					throw new XProjectError("Ant execution error:\n\n" + exc.toString());
				}

				catch (NoSuchMethodException nsme)
				{
					throw new XProjectError("Ant execution error:\n\n" + "This version of Ant is not compatible with IntegraStudio.");
				}

				catch (Exception e)
				{
				}
				
				// This is also reached after any other exception, and it then returns whatever
				// Javac's list holds at that point.
				return javac.getFileList();
			}
		}

		return new File[0];
	}

	/**
	 * Returns the Javac classpath entries; a missing classpath, a task that is not Javac, or an
	 * exception yields an empty array.
	 */
	public String [] getLibraryPaths()
	{
		if (d_object instanceof Javac)
		{
			Javac javac = (Javac)d_object;

			try
			{
				Path clspath = javac.getClasspath();
				if (clspath != null)
				{
					return clspath.list();
				}			
			}

			catch (Exception e)
			{
			}
		}

		return new String[0];
	}
	
	/**
	 * Returns an empty string when the task is not Jar or no destination file is set.
	 */
	public String getDestFilePath()
	{
		if (d_object instanceof Jar)
		{
			Jar jar = (Jar)d_object;
			File destFile = jar.getDestFile();
			if (destFile != null)
			{
				return destFile.getPath();
			}
		}
		
		return "";
	}

	/**
	 * The classpath property is treated as a ';'-separated list, and names are compared without
	 * regard to case. Example: with "a.jar;b.jar", adding "c.jar" gives "a.jar;b.jar;c.jar",
	 * adding "A.JAR" changes nothing, and with an empty classpath adding "c.jar" gives "c.jar".
	 */
	public void addLibraryPath(String lib)
	{
		if (d_object instanceof Javac)
		{
			String clp = getPropertyValue("classpath");
			String [] libs = clp.split(";");

			boolean bFound = false;
			for (String rec : libs)
			{
				if (rec.equalsIgnoreCase(lib))
				{
					bFound = true;
				}
			}

			if (!bFound)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(clp);

				if (clp.length() > 0)
				{
					sb.append(";");
				}

				sb.append(lib);

				setPropertyValue("classpath", sb.toString());
			}
		}
	}

	/**
	 * Javac's classpath setter appends to a classpath that is already set, so the old one is
	 * emptied first to let the new value replace it.
	 */
	public void onBeforeSetPropertyValue(String attrName, String attrValue)
	{
		if (d_object instanceof Javac && attrName.equalsIgnoreCase("classpath"))
		{
			Javac javac = (Javac)d_object;
			KProject.clearJavacClasspath(javac);
		}
	}
	
 	/**
 	 * Acts only on Property tasks whose owning target has an empty name, which is Ant's implicit
 	 * top-level target. Each of the six source attributes that is absent or blank in the current
 	 * configuration is cleared on the task, so execute uses only the attributes the configuration
 	 * still holds.
 	 */
 	public void synchronizeProperties()
    {
        if (d_object instanceof Property)
        {
            Property prop = (Property)d_object;
            Target owningTarget = prop.getOwningTarget();
            if (owningTarget != null)
            {
                String targetName = owningTarget.getName();
                if (targetName != null && targetName.length() == 0)
                {
                    RuntimeConfigurable configurable = prop.getRuntimeConfigurableWrapper();
                    if (configurable != null)
                    {
                        Hashtable<String, Object> attributeMap = configurable.getAttributeMap();
                        
                        if (!attributeMap.containsKey("file") || attributeMap.get("file").toString().length() == 0)
                        {
                            prop.setFile(null);
                        }
                        
                        if (!attributeMap.containsKey("resource") || attributeMap.get("resource").toString().length() == 0)
                        {
                            prop.setResource(null);
                        }
                        
                        if (!attributeMap.containsKey("environment") || attributeMap.get("environment").toString().length() == 0)
                        {
                            prop.setEnvironment(null);
                        }
                        
                        if (!attributeMap.containsKey("url") || attributeMap.get("url").toString().length() == 0)
                        {
                            prop.setUrl(null);
                        }
                        
                        if (!attributeMap.containsKey("prefix") || attributeMap.get("prefix").toString().length() == 0)
                        {
                            prop.setPrefix(null);
                        }
                        
                        if (!attributeMap.containsKey("refid") || attributeMap.get("refid").toString().length() == 0)
                        {
                            prop.setRefid(null);
                        }
                    }
                   
                    prop.setValue(prop.getValue());

                    try
                    {
                        prop.execute();
                    }
                    
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }

	/**
	 * Calls MatchingTask's non-public getDirectoryScanner(File) with srcdirFile as base; returns
	 * null for tasks that are not MatchingTask or when the reflective call fails.
	 */
	private DirectoryScanner getDirectoryScanner(File srcdirFile)
	{
		if (d_object instanceof MatchingTask)
		{
			MatchingTask matchingTask = (MatchingTask)d_object;

			Class<?> matchingTaskClass = MatchingTask.class;

			try
			{
				Method getDirScannerMethod = matchingTaskClass.getDeclaredMethod("getDirectoryScanner", new Class<?>[] { File.class });
                getDirScannerMethod.setAccessible(true);

                return (DirectoryScanner)getDirScannerMethod.invoke(matchingTask, srcdirFile);
			}
			
			catch (Exception e)
			{
				return null;
			}
		}

		return null;
	}

	/**
	 * Computed once and cached in a static field, so the project is used only on the first call.
	 * Entries of the system classpath that isSystemLibraryPath accepts are nulled, counted out and
	 * compacted. Example: [ant.jar, x.jar, ant-launcher.jar] gives [x.jar].
	 */
	private static String [] getAdditionalAntLibraries(Project project)
	{
		String [] additionalAntLibraries;
	
		if (s_additionalAntLibraries == null)
		{
			Path antClasspath = (new Path(project)).concatSystemClasspath("last");
			String [] paths = antClasspath.list();

			for (int i = 0; i != paths.length; ++i)
			{
				if (isSystemLibraryPath(paths[i]))
				{
					paths[i] = null;
				}
			}

			int remainingPaths = 0;
			for (int i = 0; i != paths.length; ++i)
			{
				if (paths[i] != null)
				{
					++remainingPaths;
				}
			}

			additionalAntLibraries = new String[remainingPaths];

			int idx = 0;
			for (int i = 0; i != paths.length; ++i)
			{
				if (paths[i] != null)
				{
					additionalAntLibraries[idx++] = paths[i];
				}
			}

			s_additionalAntLibraries = additionalAntLibraries;			
		}

		return s_additionalAntLibraries;
	}

	/**
	 * Only the file-name part is checked: the four fixed names match in any case, while the "ant-"
	 * prefix is case-sensitive. Example: "lib/ANT.JAR" is true, but "ANT-x.jar" is false.
	 */
	private static boolean isSystemLibraryPath(String libPath)
	{
		String libFileName = (new File(libPath)).getName();

		if ((libFileName.equalsIgnoreCase("softergjavaruntime.jar")) || (libFileName.equalsIgnoreCase("asm.jar")) || (libFileName.equalsIgnoreCase("tools.jar")) || (libFileName.equalsIgnoreCase("ant.jar")))
		{
			return true;
		}

		if (libFileName.startsWith("ant-"))
		{
			return true;
		}

		return false;
	}

	private RuntimeConfigurable d_config;
	private Task d_object;

	/**
	 * Null until getAdditionalAntLibraries first fills it; it is then shared by all instances.
	 */
	private static String [] s_additionalAntLibraries = null;
}
