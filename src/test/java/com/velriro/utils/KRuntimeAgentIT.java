package com.velriro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.velriro.ant.KProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.types.Reference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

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

   @Test
   public void rewritesNewerClassFilesSoTheyVerify() throws Exception {
      // Ant 1.10 ships its classes as Java 8 class files, which need a stack map frame at every
      // jump target; the agent rewrites these copies as they are defined, then linking verifies them.
      ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
         @Override
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(DataType.class.getName()) && !name.startsWith(PatternSet.class.getName()))
               return super.loadClass(name, resolve) ;
            if (findLoadedClass(name) != null)
               return findLoadedClass(name) ;
            ClassWriter java8 = new ClassWriter(ClassWriter.COMPUTE_FRAMES) ;
            try {
               new ClassReader(name).accept(new ClassVisitor(Opcodes.ASM9, java8) {
                  @Override
                  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                     super.visit(Opcodes.V1_8, access, name, signature, superName, interfaces) ;
                  }
               }, 0) ;
            }
            catch (IOException e) {
               throw new ClassNotFoundException(name, e) ;
            }
            byte[] bytes = java8.toByteArray() ;
            return defineClass(name, bytes, 0, bytes.length) ;
         }
      } ;
      Class.forName(DataType.class.getName(), true, loader) ;
      Object patterns = Class.forName(PatternSet.class.getName(), true, loader).getConstructor().newInstance() ;
      patterns.getClass().getMethod("setRefid", Reference.class).invoke(patterns, new Reference(new Project(), "other")) ;
      // The rewritten method drops Ant's "You must not specify more than one attribute when using refid".
      patterns.getClass().getMethod("setIncludes", String.class).invoke(patterns, "**/*.java") ;

      // A class that cannot be read is left as it was loaded.
      KExceptionSuppressor suppressor = new KExceptionSuppressor() ;
      suppressor.addClassMethod("org/apache/tools/ant/types/DataType", "checkAttributesAllowed") ;
      byte[] original = DataType.class.getResourceAsStream("DataType.class").readAllBytes() ;
      assertNull(suppressor.transform(null, "org/apache/tools/ant/types/DataType", null, null, Arrays.copyOf(original, original.length - 100))) ;
   }
}
