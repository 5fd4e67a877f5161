/*
 * Injects a guard at the start of isReference. It returns false when the ref field holds a
 * Reference whose id is the empty string; otherwise the method's own body runs.
 */
package com.velriro.utils;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class KReferenceBugWorkaroundMethodVisitor extends MethodVisitor implements Opcodes {
   public KReferenceBugWorkaroundMethodVisitor(MethodVisitor hMethodWriter) {
      super(Opcodes.ASM5, hMethodWriter) ;

      d_hMethodWriter = hMethodWriter ;
   }

   // Prepends a check: a reference with an empty id is reported as no reference
   public void visitCode() {
      d_hMethodWriter.visitVarInsn(ALOAD, 0);
      d_hMethodWriter.visitFieldInsn(GETFIELD, "org/apache/tools/ant/types/DataType", "ref", "Lorg/apache/tools/ant/types/Reference;");

      Label hLabel = new Label() ;
      d_hMethodWriter.visitJumpInsn(IFNULL, hLabel);

      d_hMethodWriter.visitVarInsn(ALOAD, 0);
      d_hMethodWriter.visitFieldInsn(GETFIELD, "org/apache/tools/ant/types/DataType", "ref", "Lorg/apache/tools/ant/types/Reference;");
      d_hMethodWriter.visitMethodInsn(INVOKEVIRTUAL, "org/apache/tools/ant/types/Reference", "getRefId", "()Ljava/lang/String;");
      d_hMethodWriter.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "isEmpty", "()Z");

      // isEmpty leaves 0 for a non-empty id, so IFEQ jumps to the original body; for an empty id
      // the 1 falls through to return false. For example, id "x" runs the body, while id ""
      // returns false.
      d_hMethodWriter.visitJumpInsn(IFEQ, hLabel) ;
      d_hMethodWriter.visitInsn(ICONST_0);
      d_hMethodWriter.visitInsn(IRETURN);

      d_hMethodWriter.visitLabel(hLabel) ;
      d_hMethodWriter.visitInsn(NOP) ;
   }

   private final MethodVisitor d_hMethodWriter ;
}
