/*
 * Holds the two button labels of the block detail screen as composable lambdas built once in the
 * static initializer and handed out through getters. Each body checks the composer's change flags,
 * skips its group when allowed, and otherwise draws one fixed Text. While a trace is running, that
 * Text is wrapped in trace start and end events. The getters return the same stored instance on
 * every call.
 */
package com.melratia.protection;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ComposableSingletons$BlockDetailActivityKt {
  public static final ComposableSingletons$BlockDetailActivityKt INSTANCE;

  private static Function3<RowScope, Composer, Integer, Unit> _lambda$_729477691;

  private static Function3<RowScope, Composer, Integer, Unit> _lambda$_2082021968;

  // Button label content, created once and shared by the block detail screen.
  static {
    INSTANCE = new ComposableSingletons$BlockDetailActivityKt();
    // The number passed here reappears as the trace key inside the matching body method.
    _lambda$_729477691 = (Function3) ComposableLambdaKt.composableLambdaInstance(-729477691, false,
        (Function3<RowScope, Composer, Integer, Unit>) (scope, composer, changed) -> {
      return lambda__729477691$lambda$0(scope, composer, changed);
    });
    _lambda$_2082021968 = (Function3) ComposableLambdaKt.composableLambdaInstance(-2082021968, false,
        (Function3<RowScope, Composer, Integer, Unit>) (scope, composer, changed) -> {
      return lambda__2082021968$lambda$1(scope, composer, changed);
    });
  }

   /**
    * Label of the filled button; the RowScope receiver is only null-checked and never used for
    * layout.
    */
   static final Unit lambda__729477691$lambda$0(RowScope $this$Button, Composer $composer, int $changed) {
      Intrinsics.checkNotNullParameter($this$Button, "$this$Button");
      ComposerKt.sourceInformation($composer, "C44@3028L28:BlockDetailActivity.kt#lit5nf");
      // When the masked flags equal 16, meaning no input changed, and the composer permits
      // skipping, the earlier output is kept by skipToGroupEnd instead of emitting Text again.
      if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         // Start and end share the same guard, so a trace event is either opened and closed or not
         // recorded at all.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-729477691, $changed, -1, "com.melratia.protection.ComposableSingletons$BlockDetailActivityKt.lambda$-729477691.<anonymous> (BlockDetailActivity.kt:44)");
         }

         TextKt.Text__4IGK_g("View security report", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Label of the outlined button, following the same skip and trace pattern as the filled-button
    * body with its own key and text.
    */
   static final Unit lambda__2082021968$lambda$1(RowScope $this$OutlinedButton, Composer $composer, int $changed) {
      Intrinsics.checkNotNullParameter($this$OutlinedButton, "$this$OutlinedButton");
      ComposerKt.sourceInformation($composer, "C47@3348L26:BlockDetailActivity.kt#lit5nf");
      if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2082021968, $changed, -1, "com.melratia.protection.ComposableSingletons$BlockDetailActivityKt.lambda$-2082021968.<anonymous> (BlockDetailActivity.kt:47)");
         }

         TextKt.Text__4IGK_g("Back to protection", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Returns the stored lambda rather than building a new one, so every caller receives the same
    * instance.
    */
   public final Function3<RowScope, Composer, Integer, Unit> getLambda$_2082021968$app() {
      return _lambda$_2082021968;
   }

   public final Function3<RowScope, Composer, Integer, Unit> getLambda$_729477691$app() {
      return _lambda$_729477691;
   }
}
