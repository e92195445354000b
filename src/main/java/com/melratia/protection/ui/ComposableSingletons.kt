/*
 * Holds one shared composable content block per fixed button label, menu entry or message text.
 * Each block is built once, when its enclosing object is first touched, and the screens fetch it
 * through the matching public getter. Whenever the composer decides a block must run, that block
 * draws a single Text with a literal string, or one NavIcon, and it does nothing else.
 * Three-argument blocks fill slots that hand in a RowScope receiver; two-argument blocks fill
 * slots without one.
 */
package com.melratia.protection.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

// Composable lambdas without captured state, shared by SubscriptionScreen.kt.
object `ComposableSingletons$SubscriptionScreenKt` {
  /**
   * Created once, together with the object, and handed out unchanged by the getter below. The
   * false argument leaves the lambda untracked, which suits a body that reads no captured values
   * that could later change. The cast selects the three-argument RowScope shape.
   */
  private var lambda_266382694: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-266382694, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C23@997L14:SubscriptionScreen.kt#j9lf5p")
    // shouldExecute gets false only when the masked bits equal 16. For changed = 16, (16 and 17)
    // is 16, so the first argument is false and the force bit (changed and 1) is 0, letting the
    // composer skip. For changed = 17 or 0, the first argument is true, so the body runs.
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      // Tracing is checked first, so a normal run costs only this test. Start and end sit inside
      // the same branch, which keeps every trace section paired.
      if (isTraceInProgress()) {
        traceEventStart(-266382694, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$SubscriptionScreenKt.lambda$-266382694.<anonymous> (SubscriptionScreen.kt:23)")
      }
      // Only the string varies; every other argument matches the calls in the other blocks, so all
      // labels share the same default styling.
      TextKt.Text__4IGK_g("← Back", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When the body is skipped, the composer keeps the Text emitted last time by jumping past
      // this group instead of rebuilding it.
      composer.skipToGroupEnd()
    }
    // The lambda returns Unit explicitly so that it matches the Function3 and Function2 return
    // types used by the casts.
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is the only way to reach the private field from outside the object. Nothing here
   * reassigns the field, so every call returns the same instance, and the slot can compare it with
   * the previous one.
   */
  public fun `getLambda$_266382694$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_266382694
  }
}

// Composable lambdas without captured state, shared by ProtectionApp.kt.
object `ComposableSingletons$ProtectionAppKt` {
  /**
   * This object follows the same pattern for ProtectionApp.kt. Each field has its own key, so each
   * call site gets a distinct group, even when two labels read the same.
   */
  private var lambda_1608093092: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1608093092, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C171@10955L41:ProtectionApp.kt#j9lf5p")
    // Same skip test as the other RowScope blocks: the body is skipped only when (changed and 17)
    // equals 16 and the force bit is clear.
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1608093092, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-1608093092.<anonymous> (ProtectionApp.kt:171)")
      }
      // This label ends with an arrow glyph, as do the report and privacy labels further down; the
      // glyph is part of the literal text.
      TextKt.Text__4IGK_g("Manage devices in your account  ↗", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A RowScope block whose label offers to cancel setup. It is shared like the others and never
   * rebuilt.
   */
  private var lambda_1625093467: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1625093467, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C277@18935L20:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1625093467, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-1625093467.<anonymous> (ProtectionApp.kt:277)")
      }
      // Renders only the fixed string, so recomposing it never depends on any screen state.
      TextKt.Text__4IGK_g("Cancel setup", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This label refers to signing out on the current device only, as the longer message below
   * explains.
   */
  private var lambda_196882615: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-196882615, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C186@12538L31:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-196882615, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-196882615.<anonymous> (ProtectionApp.kt:186)")
      }
      TextKt.Text__4IGK_g("Sign out on this device", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A RowScope block that renders a fixed prompt to sign in again.
   */
  private var lambda_248683085: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-248683085, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C169@10768L21:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-248683085, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-248683085.<anonymous> (ProtectionApp.kt:169)")
      }
      TextKt.Text__4IGK_g("Sign in again", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The label ends in a right arrow, unlike the arrow labels elsewhere in this object.
   */
  private var lambda_518059903: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-518059903, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C166@10245L32:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-518059903, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-518059903.<anonymous> (ProtectionApp.kt:166)")
      }
      TextKt.Text__4IGK_g("View protection access →", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Like the other RowScope blocks, it is cast to Function3 so a slot expecting a RowScope
   * receiver can accept it.
   */
  private var lambda_818529115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-818529115, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C191@13182L34:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-818529115, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-818529115.<anonymous> (ProtectionApp.kt:191)")
      }
      TextKt.Text__4IGK_g("Privacy & data deletion  ↗", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is a two-argument block with no RowScope, so it fits slots that pass no receiver; the
   * question text ends in a question mark.
   */
  private var lambda_739271373: Function2<Composer, Int, Unit> = composableLambdaInstance(-739271373, false, { composer: Composer, changed: Int ->
    sourceInformation(composer, "C197@13649L32:ProtectionApp.kt#j9lf5p")
    // For the two-argument shape the mask is 3 and the skip pattern is 2. With changed = 2, (2 and
    // 3) equals 2, so it may skip. With changed = 0 or 1, the result is not 2, so the body runs.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-739271373, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-739271373.<anonymous> (ProtectionApp.kt:197)")
      }
      TextKt.Text__4IGK_g("Sign out on this device?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function2<Composer, Int, Unit>

  /**
   * This is the only block in this object that draws an icon rather than Text.
   */
  private var lambda299958177: Function2<Composer, Int, Unit> = composableLambdaInstance(299958177, false, { composer: Composer, changed: Int ->
    sourceInformation(composer, "C112@6015L37:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(299958177, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$299958177.<anonymous> (ProtectionApp.kt:112)")
      }
      // Passes the label and a fixed packed color value to NavIcon through an accessor in
      // ProtectionAppKt. The final int is a flags argument for that call, not a value that is
      // drawn.
      ProtectionAppKt.`_access$NavIcon_RPmYEkk`("Settings", Color(4289378499L), composer, 54)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function2<Composer, Int, Unit>

  /**
   * A RowScope block for a label that links to a report, again marked with an arrow glyph.
   */
  private var lambda1576483494: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1576483494, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C148@8646L22:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1576483494, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$1576483494.<anonymous> (ProtectionApp.kt:148)")
      }
      TextKt.Text__4IGK_g("View report  ↗", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A RowScope block that shows a fixed refresh label and takes no other input.
   */
  private var lambda2047121372: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2047121372, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C153@8965L24:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(2047121372, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$2047121372.<anonymous> (ProtectionApp.kt:153)")
      }
      TextKt.Text__4IGK_g("Refresh activity", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The first of two separate instances that show the same word.
   */
  private var lambda_848174987: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-848174987, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C154@9130L13:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-848174987, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$-848174987.<anonymous> (ProtectionApp.kt:154)")
      }
      // This call is identical to the one in lambda1627778007. The instances still stay separate,
      // because their keys differ and each call site needs its own group.
      TextKt.Text__4IGK_g("Setup", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second instance with the same label, kept apart by its own key.
   */
  private var lambda1627778007: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1627778007, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C160@9590L13:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1627778007, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$1627778007.<anonymous> (ProtectionApp.kt:160)")
      }
      TextKt.Text__4IGK_g("Setup", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A short sign-out label, distinct from the longer device-specific sign-out label above.
   */
  private var lambda465339482: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(465339482, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C199@14062L16:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(465339482, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$465339482.<anonymous> (ProtectionApp.kt:199)")
      }
      TextKt.Text__4IGK_g("Sign out", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A RowScope block holding the cancel label that sits beside the short sign-out label.
   */
  private var lambda1013879704: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1013879704, false, { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C200@14155L14:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1013879704, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$1013879704.<anonymous> (ProtectionApp.kt:200)")
      }
      TextKt.Text__4IGK_g("Cancel", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A two-argument block holding the longest fixed message here, for slots that pass no RowScope.
   */
  private var lambda1682482386: Function2<Composer, Int, Unit> = composableLambdaInstance(1682482386, false, { composer: Composer, changed: Int ->
    sourceInformation(composer, "C198@13702L275:ProtectionApp.kt#j9lf5p")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1682482386, changed, -1, "com.melratia.protection.ui.ComposableSingletons\$ProtectionAppKt.lambda$1682482386.<anonymous> (ProtectionApp.kt:198)")
      }
      // The message says that signing out turns protection off and removes saved credentials from
      // the phone. It adds that the registered device stays in the account, and that picking the
      // existing device when connecting again avoids using another slot.
      TextKt.Text__4IGK_g("Protection will turn off and saved credentials will be removed from this phone. The registered device remains in your account; choose Disconnect device there to free its slot. To sign in again without using another slot, choose your existing device during connection.", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  }) as Function2<Composer, Int, Unit>

  /**
   * Each getter below just returns its field. The name of each getter mirrors the key of its
   * field, which is how callers pick the right block.
   */
  public fun `getLambda$_1608093092$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1608093092
  }

  public fun `getLambda$_1625093467$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1625093467
  }

  public fun `getLambda$_196882615$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_196882615
  }

  public fun `getLambda$_248683085$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_248683085
  }

  public fun `getLambda$_518059903$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_518059903
  }

  /**
   * Returns a two-argument block, so its type is Function2 rather than Function3.
   */
  public fun `getLambda$_739271373$app`(): Function2<Composer, Int, Unit> {
    return lambda_739271373
  }

  public fun `getLambda$_818529115$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_818529115
  }

  public fun `getLambda$1576483494$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1576483494
  }

  public fun `getLambda$2047121372$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda2047121372
  }

  /**
   * Returns one of the two blocks that show the same label; the other getter is just below.
   */
  public fun `getLambda$_848174987$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_848174987
  }

  public fun `getLambda$1627778007$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1627778007
  }

  public fun `getLambda$465339482$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda465339482
  }

  public fun `getLambda$1013879704$app`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1013879704
  }

  /**
   * Returns the NavIcon block, which is also a Function2.
   */
  public fun `getLambda$299958177$app`(): Function2<Composer, Int, Unit> {
    return lambda299958177
  }

  /**
   * Returns the long message block as its Function2 instance. It is the same object on every call,
   * so the composer sees an unchanged lambda and can skip work.
   */
  public fun `getLambda$1682482386$app`(): Function2<Composer, Int, Unit> {
    return lambda1682482386
  }
}
