/*
 * Sends one class, Ant's DataType, through KReferenceBugWorkaroundClassVisitor when it loads,
 * which patches its isReference method. The bytes of every other class are returned unchanged.
 * dumpClassFile writes a class's bytecode as readable text to a file.
 */
package com.velriro.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

class KReferenceBugWorkaround implements ClassFileTransformer {
   public byte[] transform(ClassLoader loader, String sClass, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
      // The reader and writer are built for every loading class, though only DataType's bytes pass
      // through them.
      ClassReader hClassReader = new ClassReader(classfileBuffer) ;
      // COMPUTE_FRAMES also gives the injected branch target the stack map frame that newer
      // class files need.
      ClassWriter hClassWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES) ;
      KReferenceBugWorkaroundClassVisitor hClassVisitor = new KReferenceBugWorkaroundClassVisitor(hClassWriter) ;

      // The class name arrives in internal form, with slashes.
      if (sClass.equals("org/apache/tools/ant/types/DataType")) {

            try {
               hClassReader.accept(hClassVisitor, 0) ;
            }
            catch (Exception e) {
               // null leaves the class as it was loaded.
               return null ;
            }

            return hClassWriter.toByteArray() ;
      }

      return classfileBuffer ;
   }

   /**
    * A failure to open or write the file is caught and dropped, so the caller never learns of it.
    */
   public void dumpClassFile(byte[] abClassData, String sClassFileName) {
      try {
         FileWriter hClassFileWriter = new FileWriter(sClassFileName) ;
         PrintWriter hClassPrintWriter = new PrintWriter(hClassFileWriter) ;

         ClassReader hClassReader = new ClassReader(abClassData) ;
         TraceClassVisitor hClassVisitor = new TraceClassVisitor(hClassPrintWriter) ;

         hClassReader.accept(hClassVisitor, 0) ;

         hClassPrintWriter.flush();
         hClassPrintWriter.close();
      }
      catch (Exception e) {
      }
   }
}
