/*
 * Holds the content of the main screen's consent dialog: a title, a scrollable body explaining the
 * VPN-based domain filtering, and two button labels. Each piece is a composable lambda built once
 * in the static initializer and stored in a private static field. A getter reads each field and
 * returns that same instance on every call. Title and body take only a composer and change flags,
 * while the two labels also receive the button's RowScope, which they null-check but do not use.
 * Every body skips its group when the flags allow, and otherwise emits one Text between guarded
 * trace events.
 */
package com.melratia.protection;

import androidx.compose.foundation.ScrollKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ComposableSingletons$MainActivityKt {
  public static final ComposableSingletons$MainActivityKt INSTANCE;

  /**
   * Body text lambda; like the title below it, it takes no RowScope receiver, unlike the two label
   * lambdas.
   */
  private static Function2<Composer, Integer, Unit> lambda$1317331877;

  private static Function2<Composer, Integer, Unit> lambda$2021194852;

  private static Function3<RowScope, Composer, Integer, Unit> _lambda$_1163695201;

  private static Function3<RowScope, Composer, Integer, Unit> lambda$244030749;

  // Dialog title, body and button label content, created once and shared by the main screen.
  static {
    INSTANCE = new ComposableSingletons$MainActivityKt();
    // Creation order here differs from the numbering of the body methods; each field is tied to
    // its body only by the call inside its lambda, and its number reappears as that body's trace
    // key.
    lambda$1317331877 = (Function2) ComposableLambdaKt.composableLambdaInstance(1317331877, false,
        (Function2<Composer, Integer, Unit>) (composer, changed) -> {
      return lambda_1317331877$lambda$3(composer, changed);
    });
    lambda$2021194852 = (Function2) ComposableLambdaKt.composableLambdaInstance(2021194852, false,
        (Function2<Composer, Integer, Unit>) (composer, changed) -> {
      return lambda_2021194852$lambda$2(composer, changed);
    });
    _lambda$_1163695201 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1163695201, false,
        (Function3<RowScope, Composer, Integer, Unit>) (scope, composer, changed) -> {
      return lambda__1163695201$lambda$1(scope, composer, changed);
    });
    lambda$244030749 = (Function3) ComposableLambdaKt.composableLambdaInstance(244030749, false,
        (Function3<RowScope, Composer, Integer, Unit>) (scope, composer, changed) -> {
      return lambda_244030749$lambda$0(scope, composer, changed);
    });
  }

   /**
    * Dialog body: a long explanatory paragraph laid out under a vertical scroll modifier.
    */
   static final Unit lambda_1317331877$lambda$3(Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C70@4088L21,70@3529L582:MainActivity.kt#lit5nf");
      // Without a RowScope receiver the flags are masked with 3 and compared against 2, where the
      // button labels use 17 and 16.
      if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1317331877, $changed, -1, "com.melratia.protection.ComposableSingletons$MainActivityKt.lambda$1317331877.<anonymous> (MainActivity.kt:70)");
         }

         // Scroll state starts at offset 0 and is remembered across recompositions, so the body
         // keeps its scroll position while the dialog is redrawn and can scroll when the text is
         // taller than the space it gets.
         Modifier scrollModifier = ScrollKt.verticalScroll$default((Modifier) Modifier.Companion, ScrollKt.rememberScrollState(0, $composer, 0, 1), false, null, false, 14, null);
         // The only Text in this file that receives a modifier; every other Text passes null in
         // that position.
         TextKt.Text__4IGK_g("Shieldway uses Android\u2019s VPN connection to send website domain lookups to Shieldway\u2019s servers over an encrypted connection. This lets us block known dangerous domains. Domain lookups are linked to your registered device to check access and provide protection activity. We retain limited block events and aggregate statistics; we do not keep a complete browsing history.\n\nThis does not hide your IP address or change your location. It uses your device\u2019s VPN slot, and apps with their own encrypted DNS may bypass protection.", scrollModifier, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131068);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Dialog title; a single fixed line with the same skip and trace handling as the body.
    */
   static final Unit lambda_2021194852$lambda$2(Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C69@3472L32:MainActivity.kt#lit5nf");
      if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(2021194852, $changed, -1, "com.melratia.protection.ComposableSingletons$MainActivityKt.lambda$2021194852.<anonymous> (MainActivity.kt:69)");
         }

         TextKt.Text__4IGK_g("How web protection works", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Label of the declining text button; the receiver is null-checked but otherwise unused.
    */
   static final Unit lambda__1163695201$lambda$1(RowScope $this$TextButton, Composer $composer, int $changed) {
      Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
      ComposerKt.sourceInformation($composer, "C75@4476L15:MainActivity.kt#lit5nf");
      if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1163695201, $changed, -1, "com.melratia.protection.ComposableSingletons$MainActivityKt.lambda$-1163695201.<anonymous> (MainActivity.kt:75)");
         }

         TextKt.Text__4IGK_g("Not now", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Label of the accepting text button, built the same way as the declining label with its own
    * key and text.
    */
   static final Unit lambda_244030749$lambda$0(RowScope $this$TextButton, Composer $composer, int $changed) {
      Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
      ComposerKt.sourceInformation($composer, "C74@4372L26:MainActivity.kt#lit5nf");
      if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(244030749, $changed, -1, "com.melratia.protection.ComposableSingletons$MainActivityKt.lambda$244030749.<anonymous> (MainActivity.kt:74)");
         }

         TextKt.Text__4IGK_g("Agree and continue", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Each getter returns its stored field unchanged, so repeated reads yield the identical lambda
    * object.
    */
   public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1163695201$app() {
      return _lambda$_1163695201;
   }

   public final Function2<Composer, Integer, Unit> getLambda$1317331877$app() {
      return lambda$1317331877;
   }

   public final Function2<Composer, Integer, Unit> getLambda$2021194852$app() {
      return lambda$2021194852;
   }

   public final Function3<RowScope, Composer, Integer, Unit> getLambda$244030749$app() {
      return lambda$244030749;
   }
}
