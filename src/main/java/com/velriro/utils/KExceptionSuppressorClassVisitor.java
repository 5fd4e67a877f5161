/*
 * For each method of a class being rewritten, chooses whether its instructions go straight to the
 * ClassWriter or first through KExceptionSuppressorMethodVisitor, using the name list supplied by
 * KExceptionSuppressor.
 */
package com.velriro.utils;

import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class KExceptionSuppressorClassVisitor extends ClassVisitor implements Opcodes {
   public KExceptionSuppressorClassVisitor(List<String> methods, ClassWriter hClassWriter) {
      super(Opcodes.ASM5, hClassWriter) ;

      d_methods = methods ;
      d_hClassWriter = hClassWriter ;
   }

   public MethodVisitor visitMethod(
      int access,
      String sMethod,
      String sDescription,
      String sSignature,
      String[] asExceptions) {
      MethodVisitor hMethodVisitor = d_hClassWriter.visitMethod(access, sMethod, sDescription, sSignature, asExceptions) ;

      // Matching is by name alone, so every overload that shares a listed name is rewritten.
      return d_methods.contains(sMethod) ?
         new KExceptionSuppressorMethodVisitor(hMethodVisitor) :
         hMethodVisitor ;
   }

   private final List<String>  d_methods ;
   private final ClassWriter   d_hClassWriter ;
}
