/*
 * Rewrites every throw in a selected method so that execution carries on with the next instruction
 * instead of leaving the method.
 */
package com.velriro.utils;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.InstructionAdapter;

class KExceptionSuppressorMethodVisitor extends InstructionAdapter implements Opcodes {
   public KExceptionSuppressorMethodVisitor(MethodVisitor hMethodWriter) {
      super(Opcodes.ASM5, hMethodWriter) ;

      d_hMethodWriter = hMethodWriter ;
   }

   // Drops the exception instead of throwing it and jumps past an unreachable throw
   public void athrow() {
      // InstructionAdapter routes each ATHROW opcode here, rethrows included. After the POP,
      // control reaches whatever followed the original throw.
      d_hMethodWriter.visitInsn(POP) ;

      Label hLabel = new Label() ;
      d_hMethodWriter.visitJumpInsn(GOTO, hLabel) ;
      // Never executed, because the GOTO above always skips it.
      d_hMethodWriter.visitInsn(ACONST_NULL) ;
      d_hMethodWriter.visitInsn(ATHROW) ;

      d_hMethodWriter.visitLabel(hLabel) ;
      d_hMethodWriter.visitInsn(NOP) ;
   }

   private final MethodVisitor d_hMethodWriter ;
}
