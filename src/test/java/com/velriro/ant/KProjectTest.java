/*
 * Tests KProject, the id-based model of an Ant build file, the way the host IDE drives it. Before
 * each test a temporary folder gets src/p/A.java and a build.xml with targets init, compile and
 * jar, and d_project opens that build.xml. Targets and elements are reached by integer ids: names
 * map to ids through findTarget, which gives -1 for an unknown name. Assertions check both
 * KProject's answers and the Ant objects underneath it, got through getProject, getTargetChildren
 * and getConfigChildren, so edits must reach Ant's own targets and RuntimeConfigurable wrappers.
 * Some tests replace d_project by opening another file written with write.
 */
package com.velriro.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens build files written to a temporary folder through KProject, as the host IDE calls it.
 */
public class KProjectTest
{
	/**
	 * JUnit gives each test a new empty root folder and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder d_folder = new TemporaryFolder();

	private File d_buildFile;
	private KProject d_project;

	@Before
	public void openProject() throws Exception
	{
		// Surefire sets this system property, and Ant would take it for every project's base dir.
		System.clearProperty("basedir");
		File root = d_folder.getRoot();
		new File(root, "src/p").mkdirs();
		Files.write(new File(root, "src/p/A.java").toPath(), "package p; class A {}".getBytes());
		// The property build is only used through ${build}, so later checks show whether KProject
		// resolves properties. javac carries nested include and exclude for the nested-element
		// tests, and echo carries text for the text-data tests.
		d_buildFile = write("build.xml",
			"<project name='demo' default='jar' basedir='.'>",
			"  <description>Demo build</description>",
			"  <property name='build' value='build'/>",
			"  <target name='init'/>",
			"  <target name='compile' depends='init' description='Compiles'>",
			"    <mkdir dir='${build}/classes'/>",
			"    <javac srcdir='src' destdir='${build}/classes' classpath='lib/A.jar' debug='true' includeantruntime='false'>",
			"      <include name='**/*.java'/>",
			"      <exclude name='**/Skip.java'/>",
			"    </javac>",
			"  </target>",
			"  <target name='jar' depends='compile'>",
			"    <jar destfile='${build}/Demo.jar' basedir='${build}/classes'/>",
			"    <echo>Built ${build}</echo>",
			"  </target>",
			"</project>");
		d_project = open(d_buildFile);
	}

	/**
	 * Joins the lines with newlines and writes them under the temporary root, replacing any
	 * earlier file of that name.
	 */
	private File write(String name, String... lines) throws Exception
	{
		File file = new File(d_folder.getRoot(), name);
		Files.write(file.toPath(), String.join("\n", lines).getBytes());
		return file;
	}

	/** Opens the file by its absolute path and hands out the target ids first, as the host does. */
	private static KProject open(File file)
	{
		KProject project = new KProject(file.getAbsolutePath());
		// The returned ids are discarded; only the call is needed before findTarget and the other
		// lookups.
		project.getTargets();
		return project;
	}

	private int target(String name)
	{
		return d_project.findTarget(name);
	}

	/**
	 * Looks only at the target's direct elements, not nested ones, and returns the first one with
	 * the tag, or -1 if there is none.
	 */
	private int entity(String targetName, String tagName)
	{
		for (int id : d_project.getTargetEntities(target(targetName)))
		{
			if (d_project.getEntityTagName(id).equals(tagName))
				return id;
		}
		return -1;
	}

	/**
	 * Keeps the ids' order, so comparing the lists checks element order as well as content.
	 */
	private List<String> tags(int[] ids)
	{
		String[] tags = new String[ids.length];
		for (int i = 0; i != ids.length; ++i)
			tags[i] = d_project.getEntityTagName(ids[i]);
		return Arrays.asList(tags);
	}

	/** The wrapper that Ant itself keeps for the target's element at this index. */
	private RuntimeConfigurable antConfig(String targetName, int index)
	{
		// Fetches Ant's own Target by name, so it shows whether KProject's edits reached Ant; the
		// cast needs the child at that index to be a Task.
		List<Object> children = KProject.getTargetChildren(d_project.getProject().getTargets().get(targetName));
		return ((Task) children.get(index)).getRuntimeConfigurableWrapper();
	}

	/**
	 * KProject reports absolute paths, so expected values are built against the temporary root.
	 */
	private String path(String relative)
	{
		return new File(d_folder.getRoot(), relative).getAbsolutePath();
	}

	@Test
	public void readsTargets()
	{
		// Four targets: init, compile, jar, and the unnamed target "" that holds the top-level
		// elements such as property.
		assertEquals(4, d_project.getTargets().length);
		assertEquals("compile", d_project.getTargetName(target("compile")));
		assertEquals(target("jar"), d_project.getDefaultTarget());
		assertArrayEquals(new int[] { target("compile") }, d_project.getTargetDependencies(target("jar")));

		// Names added with addTargetName come first in getOrderedTargets, in the order they were
		// added: jar and init, then "" and compile.
		d_project.addTargetName("jar");
		d_project.addTargetName("init");
		assertArrayEquals(new int[] { target("jar"), target("init"), target(""), target("compile") }, d_project.getOrderedTargets());

		List<Integer> sorted = new ArrayList<Integer>();
		for (int id : d_project.getTopologicallySortedTargets())
			sorted.add(id);
		// Only the init, compile, jar chain is checked, because the position of "" among them is
		// not fixed by any dependency.
		assertTrue(sorted.indexOf(target("init")) < sorted.indexOf(target("compile")));
		assertTrue(sorted.indexOf(target("compile")) < sorted.indexOf(target("jar")));
	}

	@Test
	public void editsTargets() throws Exception
	{
		int dist = d_project.addTarget("dist");
		assertEquals(dist, target("dist"));
		// Adding a dependency returns 0 the first time and -1 when the target already depends on
		// it.
		assertEquals(0, d_project.addTargetDependency(dist, target("jar")));
		assertEquals(-1, d_project.addTargetDependency(dist, target("jar")));
		d_project.removeTargetDependency(dist, target("jar"));
		assertEquals(0, d_project.getTargetDependencies(dist).length);

		d_project.setTargetProperty(dist, "if", "ready");
		d_project.setTargetProperty(dist, "unless", "skip");
		d_project.setTargetProperty(dist, "description", "Ships");
		assertEquals("ready", d_project.getTargetProperty(dist, "if"));
		assertEquals("skip", d_project.getTargetProperty(dist, "unless"));
		assertEquals("Ships", d_project.getTargetProperty(dist, "description"));
		assertEquals("Compiles", d_project.getTargetProperty(target("compile"), "description"));

		int init = target("init");
		// Renaming keeps the id, and compile's depends text changes from init to prepare.
		d_project.setTargetName(init, "prepare");
		assertEquals(init, target("prepare"));
		assertArrayEquals(new String[] { "prepare" }, d_project.getTargetDependencies("compile"));
		try
		{
			// A name already used by another target is refused with XProjectError, and the old
			// name stays.
			d_project.setTargetName(init, "jar");
			fail("A name in use was taken");
		}
		catch (XProjectError e)
		{
			assertEquals("prepare", d_project.getTargetName(init));
		}

		// Removing a target also takes its name out of the dependencies of the targets that named
		// it.
		d_project.removeTarget(init);
		assertEquals(-1, target("prepare"));
		assertEquals(0, d_project.getTargetDependencies(target("compile")).length);
	}

	@Test
	public void dependencyEditsKeepTheOtherNamesInOrder() throws Exception
	{
		d_project = open(write("deps.xml", "<project>", "<target name='a'/><target name='b'/><target name='c'/>",
			"<target name='all' depends='a,b,c'/>", "</project>"));
		// The renamed dependency keeps its place: a,b,c becomes a,x,c, not a,c,x.
		d_project.setTargetName(target("b"), "x");
		assertArrayEquals(new String[] { "a", "x", "c" }, d_project.getTargetDependencies("all"));
		d_project.removeTarget(target("x"));
		assertArrayEquals(new String[] { "a", "c" }, d_project.getTargetDependencies("all"));
		assertArrayEquals(new int[] { target("a"), target("c") }, d_project.getTargetDependencies(target("all")));
		d_project.removeTarget(target("a"));
		assertArrayEquals(new String[] { "c" }, d_project.getTargetDependencies("all"));
	}

	@Test
	public void editsTargetElements()
	{
		int compile = target("compile");
		assertEquals(Arrays.asList("mkdir", "javac"), tags(d_project.getTargetEntities(compile)));
		int javac = entity("compile", "javac");
		assertEquals(KConstants.ENT_ANT_TASK, d_project.getEntityKind(javac));
		assertEquals("org.apache.tools.ant.taskdefs.Javac", d_project.getEntityClassName(javac));
		assertEquals(compile, d_project.getEntityParentTarget(javac));

		// New elements go to the end of the target.
		int echo = d_project.addTargetEntity(compile, "echo");
		assertEquals(Arrays.asList("mkdir", "javac", "echo"), tags(d_project.getTargetEntities(compile)));
		// false moves the element one place toward the start: mkdir, javac, echo becomes mkdir,
		// echo, javac.
		assertTrue(d_project.moveTargetEntity(compile, echo, false));
		assertEquals(Arrays.asList("mkdir", "echo", "javac"), tags(d_project.getTargetEntities(compile)));
		d_project.removeTargetEntity(compile, entity("compile", "mkdir"));
		assertEquals(Arrays.asList("echo", "javac"), tags(d_project.getTargetEntities(compile)));

		// The Ant target holds the same elements in the same order.
		assertEquals(2, KProject.getTargetChildren(d_project.getProject().getTargets().get("compile")).size());
		// Index 0 of Ant's target is echo, so moves and removals are also applied to Ant's child
		// list.
		assertEquals("echo", antConfig("compile", 0).getElementTag());
	}

	@Test
	public void editsNestedElements()
	{
		int javac = entity("compile", "javac");
		int[] children = d_project.getEntityChildren(javac);
		assertEquals(Arrays.asList("include", "exclude"), tags(children));
		assertEquals(KConstants.ENT_ANT_NAME_ENTRY, d_project.getEntityKind(children[0]));

		// A new nested element is appended after the ones read from the file.
		int classpath = d_project.addChildEntity(javac, "classpath");
		assertEquals(Arrays.asList("include", "exclude", "classpath"), tags(d_project.getEntityChildren(javac)));
		assertTrue(d_project.moveChildEntity(javac, classpath, false));
		assertEquals(Arrays.asList("include", "classpath", "exclude"), tags(d_project.getEntityChildren(javac)));
		// children[0] was taken before the edits and still names the include element.
		d_project.removeChildEntity(javac, children[0]);
		assertEquals(Arrays.asList("classpath", "exclude"), tags(d_project.getEntityChildren(javac)));
		// compile still holds mkdir then javac here, so index 1 is javac.
		List<RuntimeConfigurable> antChildren = KProject.getConfigChildren(antConfig("compile", 1));
		assertEquals(2, antChildren.size());
		assertEquals("classpath", antChildren.get(0).getElementTag());
	}

	@Test
	public void movesStopAtEitherEndAndUnknownIdsChangeNothing()
	{
		int compile = target("compile");
		int[] entities = d_project.getTargetEntities(compile);
		// Moving the first element toward the start, or the last toward the end, returns false and
		// changes nothing.
		assertFalse(d_project.moveTargetEntity(compile, entities[0], false));
		assertFalse(d_project.moveTargetEntity(compile, entities[1], true));
		int javac = entities[1];
		int[] children = d_project.getEntityChildren(javac);
		assertFalse(d_project.moveChildEntity(javac, children[0], false));
		assertFalse(d_project.moveChildEntity(javac, children[1], true));
		assertEquals(Arrays.asList("mkdir", "javac"), tags(d_project.getTargetEntities(compile)));
		assertEquals(Arrays.asList("include", "exclude"), tags(d_project.getEntityChildren(javac)));

		// An unknown id gives an empty or neutral answer (empty string, 0, -1, an empty array or
		// false) rather than an exception.
		assertEquals("", d_project.getTargetName(999));
		assertEquals(0, d_project.getEntityKind(999));
		assertEquals(-1, d_project.getEntityParentTarget(999));
		assertEquals(-1, d_project.addTargetEntity(999, "echo"));
		assertEquals(-1, d_project.addChildEntity(999, "include"));
		assertEquals(-1, d_project.addTargetDependency(compile, 999));
		assertFalse(d_project.moveTargetEntity(compile, 999, true));
		assertEquals(0, d_project.getTargetEntities(999).length);
	}

	@Test
	public void readsAndWritesAttributesAndText() throws Exception
	{
		int javac = entity("compile", "javac");
		assertTrue(Arrays.asList(d_project.getEntityPropertyNames(javac)).contains("srcdir"));
		// The value is returned as written in the file, here src.
		assertEquals("src", d_project.getEntityPropertyValue(javac, "srcdir"));
		assertEquals("boolean", d_project.getEntityPropertyType(javac, "debug"));
		assertEquals("java.lang.String", d_project.getEntityPropertyType(javac, "id"));

		// Setting classpath returns true and setting destdir returns false; the library paths show
		// the new classpath at once.
		assertTrue(d_project.setEntityPropertyValue(javac, "classpath", "lib/b.jar"));
		assertFalse(d_project.setEntityPropertyValue(javac, "destdir", "out"));
		assertArrayEquals(new String[] { path("lib/b.jar") }, d_project.getLibraryPaths(-1));
		// Resetting an attribute to its default leaves an empty value.
		d_project.setEntityPropertyDefault(javac, "destdir");
		assertEquals("", d_project.getEntityPropertyValue(javac, "destdir"));

		int echo = entity("jar", "echo");
		assertTrue(d_project.isEntityTextDataSupported(echo));
		assertFalse(d_project.isEntityTextDataSupported(javac));
		assertEquals("Built ${build}", d_project.getEntityTextData(echo));
		d_project.setEntityTextData(echo, "  Done  ");
		// Stored text is trimmed: "  Done  " reads back as "Done".
		assertEquals("Done", d_project.getEntityTextData(echo));
		// An element read with no text takes a text too, and the saved file keeps it.
		int added = d_project.addTargetEntity(d_project.addTarget("test"), "echo");
		d_project.setEntityTextData(added, "testing");
		assertEquals("testing", d_project.getEntityTextData(added));
		d_project.save();
		// (?s) lets .* cross line ends, and the \s* parts allow for whitespace the writer puts
		// around the text.
		assertTrue(new String(Files.readAllBytes(d_buildFile.toPath())).matches("(?s).*<echo[^>]*>\\s*testing\\s*</echo>.*"));
		KProject saved = open(d_buildFile);
		assertEquals("testing", saved.getEntityTextData(saved.getTargetEntities(saved.findTarget("test"))[0]).trim());

		// The top-level property element belongs to the unnamed target "".
		int property = entity("", "property");
		d_project.setEntityPropertyValue(property, "value", "out");
		// synchronizeEntityProperties is called before reading the value back, and then ${build}
		// resolves to out.
		d_project.synchronizeEntityProperties(property);
		assertEquals("out/x", d_project.resolveProperties("${build}/x"));
		assertTrue(Arrays.asList(d_project.getProjectProperties()).contains("build=out"));
	}

	@Test
	public void emptyValuesResetIdsLocationsAndPrimitivesOnly() throws Exception
	{
		int javac = entity("compile", "javac");
		// An empty value removes the attribute for a boolean (debug) and for id, but is kept as ""
		// for a plain string attribute (encoding).
		d_project.setEntityPropertyValue(javac, "debug", "");
		d_project.setEntityPropertyValue(javac, "id", "");
		d_project.setEntityPropertyValue(javac, "encoding", "");
		RuntimeConfigurable config = antConfig("compile", 1);
		assertFalse(config.getAttributeMap().containsKey("debug"));
		assertFalse(config.getAttributeMap().containsKey("id"));
		assertEquals("", config.getAttributeMap().get("encoding"));

		d_project = open(write("props.xml", "<project>", "<property name='p' location='here'/>", "</project>"));
		int property = entity("", "property");
		// A location attribute set to empty is removed too.
		d_project.setEntityPropertyValue(property, "location", "");
		assertFalse(antConfig("", 0).getAttributeMap().containsKey("location"));
	}

	@Test
	public void listsComponentTypes()
	{
		int compile = target("compile");
		// 1 asks for task names and 2 for type names; 3 gives both, so its length is the sum of
		// the other two.
		List<String> tasks = Arrays.asList(d_project.getTargetComponentTypes(compile, 1));
		List<String> types = Arrays.asList(d_project.getTargetComponentTypes(compile, 2));
		assertTrue(tasks.contains("javac") && !tasks.contains("fileset"));
		assertTrue(types.contains("fileset") && !types.contains("javac"));
		assertEquals(tasks.size() + types.size(), d_project.getTargetComponentTypes(compile, 3).length);

		int javac = entity("compile", "javac");
		List<String> nested = Arrays.asList(d_project.getEntityComponentTypes(javac));
		assertTrue(nested.contains("include") && nested.contains("classpath"));
		List<String> annotated = Arrays.asList(d_project.getAnnotatedEntityComponentTypes(javac));
		// The annotated list puts a character before each name, as in Ainclude and 2classpath.
		assertTrue(annotated.contains("Ainclude") && annotated.contains("2classpath"));
		assertEquals("javac", d_project.getTaskNameForClass("org.apache.tools.ant.taskdefs.Javac"));
		// An unknown class gives an empty name, not an exception.
		assertEquals("", d_project.getTaskNameForClass("no.such.Task"));
	}

	@Test
	public void readsBuildInformation() throws Exception
	{
		String source = path("src/p/A.java");
		assertArrayEquals(new String[] { path("src") }, d_project.getSourceDirs());
		assertArrayEquals(new String[] { source }, d_project.getSourcePaths(true, -1));
		// jar depends on compile, so its source paths include compile's; init has no javac and
		// gives none.
		assertArrayEquals(new String[] { source }, d_project.getSourcePaths(true, target("jar")));
		assertArrayEquals(new String[0], d_project.getSourcePaths(true, target("init")));
		int[] encoded = d_project.getEncodedSourcePaths(true, target("jar"));
		// encoded[0] is the encoding's used length: 1 for the header plus a word and a link for
		// each of n/4+1 pieces of the n-byte path; a 30-byte path gives 1 + 2*8 = 17.
		assertEquals(1 + 2 * (source.getBytes().length / 4 + 1), encoded[0]);
		// With no paths only the header is left, so the length is 1.
		assertEquals(1, d_project.getEncodedSourcePaths(true, target("init"))[0]);

		// Paths keep their case.
		assertArrayEquals(new String[] { path("lib/A.jar") }, d_project.getLibraryPaths(-1));
		// The jar's destfile is resolved from ${build}/Demo.jar; compile has none, since javac's
		// destdir is not counted as a destination file.
		assertArrayEquals(new String[] { path("build/Demo.jar") }, d_project.getDestFilePaths(-1));
		assertArrayEquals(new String[0], d_project.getDestFilePaths(target("compile")));
		int javac = entity("compile", "javac");
		assertArrayEquals(new int[] { javac }, d_project.getCompilationEntities());
		d_project.addEntityLibraryPath(javac, "lib/b.jar");
		d_project.addEntityLibraryPath(javac, "LIB/B.JAR");
		// A new library path is appended with ';', and LIB/B.JAR is skipped as a duplicate of
		// lib/b.jar, so the duplicate check ignores case.
		assertEquals("lib/A.jar;lib/b.jar", d_project.getEntityPropertyValue(javac, "classpath"));

		// A removed target's elements no longer count.
		d_project.removeTarget(target("compile"));
		assertArrayEquals(new String[0], d_project.getSourcePaths(true, -1));
		assertArrayEquals(new String[0], d_project.getLibraryPaths(-1));
		assertArrayEquals(new int[0], d_project.getCompilationEntities());
	}

	@Test
	public void readsAndRunsTheProject() throws Exception
	{
		assertTrue(Arrays.asList(d_project.getProjectProperties()).contains("build=build"));
		assertEquals("build/x", d_project.resolveProperties("${build}/x"));
		d_project.checkAntCompatibility();
		// Ant runs compile with the project's basedir (the temporary root), so the class file
		// appears under build/classes.
		d_project.executeTarget(target("compile"));
		assertTrue(new File(d_folder.getRoot(), "build/classes/p/A.class").isFile());

		d_project = open(write("fail.xml", "<project><target name='broken'><fail message='Stop'/></target></project>"));
		try
		{
			d_project.executeTarget(target("broken"));
			fail("A failed target passed");
		}
		catch (XProjectError e)
		{
			// The failing target's message comes back as the XProjectError message.
			assertEquals("Stop", e.getMessage());
		}
	}

	@Test
	public void savesTheEditedProject() throws Exception
	{
		int dist = d_project.addTarget("dist");
		int echo = d_project.addTargetEntity(dist, "echo");
		// The writer must escape the < in a<b, because reopening the file reads it back unchanged.
		d_project.setEntityPropertyValue(echo, "message", "a<b");
		d_project.addNamespaceDeclaration("ac", "antlib:net.sf.antcontrib");
		d_project.addTargetName("jar");
		d_project.save();

		String text = new String(Files.readAllBytes(d_buildFile.toPath()));
		assertTrue(text.contains("xmlns:ac=\"antlib:net.sf.antcontrib\""));
		assertTrue(text.contains("basedir=\".\""));
		// addTargetName("jar") puts jar before compile in the saved file.
		assertTrue(text.indexOf("name=\"jar\"") < text.indexOf("name=\"compile\""));
		KProject saved = open(d_buildFile);
		int savedEcho = saved.getTargetEntities(saved.findTarget("dist"))[0];
		assertEquals("a<b", saved.getEntityPropertyValue(savedEcho, "message"));
		assertEquals("compile", saved.getTargetDependencies("jar")[0]);

		try
		{
			// A file whose folder does not exist cannot be opened, and the writer wraps the
			// FileNotFoundException in an IllegalStateException.
			new KProjectWriter(d_project, path("missing/build.xml")).write();
			fail("A file that cannot be created was saved");
		}
		catch (IllegalStateException e)
		{
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}

		// An imported file keeps its name and top-level elements, and each of its targets once
		// under its own name, though Ant also keeps them as common.init and common.broken.
		File common = write("common.xml", "<project name='common'>",
			"  <property name='greeting' value='hello'/>",
			"  <target name='init'/>",
			"  <target name='broken'><fail message='boom'/></target>",
			"</project>");
		File main = write("main.xml", "<project name='main' default='broken'>",
			"  <import file='common.xml'/>",
			"  <target name='broken' depends='init,common.broken'/>",
			"</project>");
		open(main).save();
		String once = new String(Files.readAllBytes(common.toPath()));
		KProject reopened = open(main);
		reopened.save();
		// A second open and save gives the same common.xml bytes, so saving does not keep changing
		// an imported file.
		assertEquals(once, new String(Files.readAllBytes(common.toPath())));
		assertTrue(once.startsWith("<project name=\"common\" >"));
		assertEquals("hello", reopened.getProject().getProperty("greeting"));
		// Sorting the key set gives a fixed order to compare against.
		assertEquals("[, broken, common.broken, common.init, init]", new TreeSet<String>(reopened.getProject().getTargets().keySet()).toString());
	}

	@Test
	public void savingTwiceKeepsTheDescription()
	{
		d_project.save();
		String once = open(d_buildFile).getProject().getDescription();
		open(d_buildFile).save();
		// Comparing after a second save shows the description is neither lost nor doubled; trim
		// allows for whitespace around the text.
		assertEquals(once, open(d_buildFile).getProject().getDescription());
		assertEquals("Demo build", once.trim());
	}
}
