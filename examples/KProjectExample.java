import com.velriro.ant.KProject;
import com.velriro.ant.KProjectWriter;

import java.io.File;
import java.util.Arrays;

/**
 * Plays the host IDE's part for the KProject library: opens a build file, lists its targets and
 * their elements, prints the build information, adds a target with one task and saves.
 * Run: java -javaagent:target/velriro-tools-1.0-SNAPSHOT.jar -cp target/velriro-tools-1.0-SNAPSHOT.jar examples/KProjectExample.java build.xml
 */
public class KProjectExample
{
	public static void main(String[] args) throws Exception
	{
		// The host passes absolute paths: Ant gives targets absolute locations, and the writer
		// keys its files by path.
		String path = new File(args[0]).getAbsolutePath();
		KProject project = new KProject(path);

		for (int target : project.getTargets())
		{
			System.out.println("target " + project.getTargetName(target) + " depends "
				+ Arrays.toString(project.getTargetDependencies(project.getTargetName(target))));
			for (int entity : project.getTargetEntities(target))
			{
				StringBuilder sb = new StringBuilder("    <" + project.getEntityTagName(entity) + ">");
				for (String name : project.getEntityPropertyNames(entity))
				{
					String value = project.getEntityPropertyValue(entity, name);
					if (!value.isEmpty())
						sb.append(" " + name + "=\"" + value + "\"");
				}
				System.out.println(sb);
			}
		}

		System.out.println("sources: " + Arrays.toString(project.getSourcePaths(true, -1)));
		System.out.println("libraries: " + Arrays.toString(project.getLibraryPaths(-1)));
		System.out.println("destination files: " + Arrays.toString(project.getDestFilePaths(-1)));

		int target = project.addTarget("hello");
		int echo = project.addTargetEntity(target, "echo");
		project.setEntityPropertyValue(echo, "message", "Hello from KProject");
		new KProjectWriter(project, path).write();
		System.out.println("saved " + path + " with target hello");
	}
}
