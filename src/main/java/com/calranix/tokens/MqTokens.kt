/*
 * Holds design tokens as nested singleton objects: Compose colors, dp radii and spacing, sp font
 * sizes, an easing curve and plain numeric constants. Light and Dark use the same fifteen role
 * names, so one set can replace the other by mode, and several of their values reuse Palette
 * colors.
 */
package com.calranix.tokens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * مصدر موحَّد لرموز التصميم: الألوان والمسافات والحركة والخطوط.
 */
object MqTokens {

  object Palette {
    val Henna = Color(0xFFA44A26)
    val HennaSoft = Color(0xFFE9905F)
    val Ink = Color(0xFF16262E)
    val Paper = Color(0xFFFAF7F1)
    val Sand = Color(0xFFF1EBDF)
    val Night = Color(0xFF10191E)
  }

  /**
   * Bg and BrandContrast equal Palette.Paper, while Text and Brand equal Palette.Ink.
   */
  object Light {
    val Bg = Color(0xFFFAF7F1)
    val Surface = Color(0xFFFFFFFF)
    val Surface2 = Color(0xFFF1EBDF)
    val Border = Color(0xFFDDD5C6)
    val Text = Color(0xFF16262E)
    val Text2 = Color(0xFF44545B)
    val Text3 = Color(0xFF5E6B6A)
    val Brand = Color(0xFF16262E)
    val BrandContrast = Color(0xFFFAF7F1)
    val Accent = Color(0xFFA44A26)
    val Success = Color(0xFF1B7046)
    val Warning = Color(0xFF7D5800)
    val Danger = Color(0xFFB0213F)
    val Info = Color(0xFF1D5CA8)
    val Focus = Color(0xFF1D5CA8)
  }

  /**
   * Brand and BrandContrast invert Light's pairing: Brand is Sand and BrandContrast is Ink.
   */
  object Dark {
    val Bg = Color(0xFF10191E)
    val Surface = Color(0xFF17232A)
    val Surface2 = Color(0xFF1F2E36)
    val Border = Color(0xFF2E3E47)
    val Text = Color(0xFFF2EDE3)
    val Text2 = Color(0xFFBEC6C3)
    val Text3 = Color(0xFF97A3A1)
    val Brand = Color(0xFFF1EBDF)
    val BrandContrast = Color(0xFF16262E)
    val Accent = Color(0xFFE9905F)
    val Success = Color(0xFF62C492)
    val Warning = Color(0xFFE3B556)
    val Danger = Color(0xFFF58FA2)
    val Info = Color(0xFF86B6F0)
    val Focus = Color(0xFF9CC6F7)
  }

  object Radius {
    val Sm = 6.dp
    val Md = 10.dp
    val Lg = 16.dp
    /**
     * 999.dp exceeds half the size of ordinary components, so corners come out fully rounded.
     */
    val Full = 999.dp
  }

  /**
   * Steps are multiples of 4.dp: 4, 8, 12, 16, then 24, 32, 48, 64.
   */
  object Space {
    val Sp1 = 4.dp
    val Sp2 = 8.dp
    val Sp3 = 12.dp
    val Sp4 = 16.dp
    val Sp5 = 24.dp
    val Sp6 = 32.dp
    val Sp7 = 48.dp
    val Sp8 = 64.dp
  }

  object Motion {
    /**
     * Control points (0.22, 1) and (0.36, 1) make the curve rise fast and settle slowly, an
     * ease-out.
     */
    val Ease = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    const val DurFast = 120
    const val DurBase = 200
    const val DurSlow = 320
  }

  object FontSizeLat {
    val Xs = 12.sp
    val Sm = 13.sp
    val Md = 14.sp
    val Lg = 16.sp
    val Xl = 20.sp
    val Xl2 = 27.sp
    val Xl3 = 40.sp
  }

  /**
   * Matches FontSizeLat at Xs, Sm and Xl3, and is 1.sp larger from Md through Xl2 (15 vs 14).
   */
  object FontSizeAr {
    val Xs = 12.sp
    val Sm = 13.sp
    val Md = 15.sp
    val Lg = 17.sp
    val Xl = 21.sp
    val Xl2 = 28.sp
    val Xl3 = 40.sp
  }

  object Weight {
    const val Regular = 400
    const val Medium = 500
    const val Semibold = 600
    const val Bold = 700
  }

  object LineHeightLat {
    const val Tight = 1.15f
    const val Normal = 1.5f
    const val Loose = 1.7f
  }

  /**
   * Each step is higher than LineHeightLat: Tight and Loose by 0.2, Normal by 0.15.
   */
  object LineHeightAr {
    const val Tight = 1.35f
    const val Normal = 1.65f
    const val Loose = 1.9f
  }
}
