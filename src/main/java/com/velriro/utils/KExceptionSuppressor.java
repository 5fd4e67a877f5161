/*
 * Rewrites selected classes as they load so that chosen methods stop throwing. addClassMethod
 * fills a map from internal class name to method names. transform, called by the instrumentation
 * runtime for each loading class, looks that class up and sends its bytes through
 * KExceptionSuppressorClassVisitor into a ClassWriter. dumpClassFile prints a class's bytecode as
 * readable text for inspection.
 */
package com.velriro.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

class KExceptionSuppressor implements ClassFileTransformer {
   /**
    * Names must be in slash-separated internal form, as transform receives them. Adding a method
    * twice stores it twice, which changes nothing, because lookups only test membership.
    */
   void addClassMethod(String sClass, String sMethod) {
      if (!d_class2methods.containsKey(sClass))
         d_class2methods.put(sClass, new ArrayList<String>()) ;

      d_class2methods.get(sClass).add(sMethod) ;
   }

   public byte[] transform(ClassLoader loader, String sClass, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
      List<String> methods = d_class2methods.get(sClass) ;

      if (methods != null) {
            ClassReader hClassReader = new ClassReader(classfileBuffer) ;
            // COMPUTE_FRAMES recomputes max stack and locals, because the injected instructions
            // change stack use, and the stack map frames that the injected jumps need.
            ClassWriter hClassWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES) ;
            KExceptionSuppressorClassVisitor hClassVisitor = new KExceptionSuppressorClassVisitor(methods, hClassWriter) ;

            try {
               hClassReader.accept(hClassVisitor, 0) ;
            }
            catch (Exception e) {
               // null leaves the class as it was loaded.
               return null ;
            }

            return hClassWriter.toByteArray() ;
      }

      // Classes without an entry in the map are handed back byte for byte.
      return classfileBuffer ;
   }

   /**
    * A failure to open or write the file is caught and ignored, so nothing reaches the caller.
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

   private Map<String, List<String>> d_class2methods = new HashMap<String, List<String>>() ;
}
