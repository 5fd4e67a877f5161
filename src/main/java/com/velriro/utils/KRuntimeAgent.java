/*
 * Java agent entry point that the JVM calls before the application's main method. It registers two
 * class-file transformers aimed at Ant's PatternSet and DataType types. The options string is not
 * read.
 */
package com.velriro.utils;

import java.lang.instrument.Instrumentation;

public class KRuntimeAgent {
   public static void premain(String options, Instrumentation hInstrumentation) {
      KExceptionSuppressor hExceptionSuppressor = new KExceptionSuppressor() ;

      // When its class loads, each listed method has every exception it would throw discarded,
      // across all overloads of the name.
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "setRefid");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "setIncludes");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "setExcludes");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "setIncludesfile");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "setExcludesfile");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "addConfiguredPatternset");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "createInclude");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "createIncludesFile");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "createExclude");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/PatternSet", "createExcludesFile");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/DataType", "checkAttributesAllowed");
      hExceptionSuppressor.addClassMethod("org/apache/tools/ant/types/DataType", "checkChildrenAllowed");

      hInstrumentation.addTransformer(hExceptionSuppressor) ;
      // Transformers run in the order added, each seeing the previous one's output. DataType
      // therefore first loses the throws in its check methods and then gets the isReference guard.
      hInstrumentation.addTransformer(new KReferenceBugWorkaround()) ;
   }
}
