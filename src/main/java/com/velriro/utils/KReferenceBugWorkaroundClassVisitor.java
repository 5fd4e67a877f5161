/*
 * Passes every method of the class straight to the ClassWriter, except those named isReference,
 * which go through KReferenceBugWorkaroundMethodVisitor. The descriptor is ignored, so any
 * overload is patched too.
 */
package com.velriro.utils;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class KReferenceBugWorkaroundClassVisitor extends ClassVisitor implements Opcodes {
   public KReferenceBugWorkaroundClassVisitor(ClassWriter hClassWriter) {
      super(Opcodes.ASM5, hClassWriter) ;

      d_hClassWriter = hClassWriter ;
   }

   public MethodVisitor visitMethod(
      int access,
      String sMethod,
      String sDescription,
      String sSignature,
      String[] asExceptions) {
      // Calling the writer directly matches what the inherited visitMethod would do, since the
      // same writer is also the delegate.
      MethodVisitor hMethodVisitor = d_hClassWriter.visitMethod(access, sMethod, sDescription, sSignature, asExceptions) ;

      return sMethod.equals("isReference") ?
         new KReferenceBugWorkaroundMethodVisitor(hMethodVisitor) :
         hMethodVisitor ;
   }

   private final ClassWriter   d_hClassWriter ;
}
