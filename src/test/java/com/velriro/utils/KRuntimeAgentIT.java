package com.velriro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.velriro.ant.KProject;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.types.Reference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM started with -javaagent: on the built jar (maven-failsafe-plugin), as the host
 * loads it next to KProject.
 */
public class KRuntimeAgentIT {
   @Rule
   public TemporaryFolder d_folder = new TemporaryFolder() ;

   @Test
   public void patternSetTakesRefidBesideIncludes() throws Exception {
      File buildFile = d_folder.newFile("build.xml") ;
      Files.write(buildFile.toPath(), ("<project><target name='t'>"
         + "<patternset id='other' excludes='**/Skip.java'/><patternset id='mine' includes='**/*.java'/>"
         + "</target></project>").getBytes()) ;
      KProject project = new KProject(buildFile.getAbsolutePath()) ;
      project.getTargets() ;
      int mine = project.getTargetEntities(project.findTarget("t"))[1] ;

      // Without the agent Ant throws "You must not specify more than one attribute when using refid".
      project.setEntityPropertyValue(mine, "refid", "other") ;
      PatternSet patterns = (PatternSet) project.getProject().getReference("mine") ;
      assertArrayEquals(new String[] { "**/Skip.java" }, patterns.getExcludePatterns(project.getProject())) ;
   }

   @Test
   public void emptyRefidIsNoReference() {
      Project project = new Project() ;
      project.init() ;
      FileSet files = new FileSet() ;
      files.setProject(project) ;
      files.setRefid(new Reference(project, "")) ;

      assertFalse(files.isReference()) ;
   }
}
