package com.example

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// This file shows part 6 of the GameView class. This part holds the private function that
// draws a character's pixel-art face, choosing a pattern and colours from the character's name.
// Used here, declared in other parts:
//   class UnitCharacter
class GameView : View {

    /**
     * Draws one character's face as a 16x16 grid of filled squares centred on (cx, cy). Each
     * pattern row is a string of colour codes, one character per cell. Every pattern maps 'U' to
     * 'C' after it is built because the colour lookup below has no 'U' branch, so 'U' cells are
     * drawn in the unit's C colour. Without that mapping they would fall through to "no colour"
     * and be left empty.
     */
    private fun drawCharacterFace(canvas: Canvas, u: UnitCharacter, cx: Float, cy: Float, radius: Float, density: Float) {
        // ===== 16x16 ドット絵キャラクターデータ =====
        // 各キャラクター固有のパターン
        val patRyuka = listOf(
            "......YY......",
            "....HHHHHH....",
            "...HMYYMYMH...",
            "..HHHPPPPPHHH..",
            ".HHHHPPPPPHHHH.",
            ".HHHHPBMPBMPHHH",
            "HHHHHPPPPPPPPHH",
            "HHHHHPPSSSPPHHH",
            ".HHHAPPPPPPPAHH.",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA"
        ).map { it.replace('U', 'C') }

        val patCain = listOf(
            "......YY......",
            ".....YYYY.....",
            "....HHHHHH....",
            "...HHHHHHHH...",
            "..HHHPPPPPHHH..",
            ".HHHHPPPPPHHHH.",
            ".HHHHPBMPBMPHHH",
            "HHHHHPPPPPPPPHH",
            "HHHHHPPSSSPPHHH",
            ".HHHAPPPPPPPAHH.",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA"
        ).map { it.replace('U', 'C') }

        val patMaria = listOf(
            "....WWWWWW....",
            "...WWWWWWWW...",
            "..WWHHHHHHW...",
            ".WWHHPPPPPHHW.",
            ".WWHHPPPPPHHW.",
            "WWHHHPBMPBMPHHW",
            "WWHHHPPPPPPPHHW",
            "WWHHHPPSSSPPHHW",
            ".WWHAPPPPPPPAW.",
            "....AAYYCAAA....",
            "...AAYYYCCAA...",
            "..AAAYYCCCAAA...",
            ".AAAAAAYCCAAAAA",
            "AAAAAAAYYCAAAAA",
            "AAAAAAACCCAAAAA",
            "AAAAAAACCCAAAAA"
        ).map { it.replace('U', 'C') }

        val patLeo = listOf(
            "....GGGGGG....",
            "...GGGGGGGG...",
            "..GGHHHHHHGG..",
            ".GGHPPPPPPPHGG.",
            ".GGHPPPPPPPHGG.",
            "GGHHPBMPBMPHHGG",
            "GGHHPPPPPPPPHGG",
            "GGHHHPPSSSPPHGG",
            ".GGHAPPPPPPPAH..",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA"
        ).map { it.replace('U', 'C') }

        val patRin = listOf(
            "......AA......",
            ".....AAAA.....",
            "....AAAAAA....",
            "...AYYYYYAA...",
            "..AAAHHHHHAAA..",
            ".AAHPPPPPPPHAA.",
            "AAHHHPBMPBMPHHAA",
            "AAHHPPPPPPPPHHAA",
            ".AHHHPPSSSPPHHA.",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA"
        ).map { it.replace('U', 'C') }

        val patAnnette = listOf(
            "....MM..MM....",
            "...MMMMMMMM...",
            "..MMHHHHHHMM..",
            ".MMHPPPPPPPHMM.",
            ".MMHPPPPPPPHMM.",
            "MMHHPBMPBMPHHMM",
            "MMHHPPPPPPPPHHMM",
            "MMHHHPPSSSPPHHMM",
            ".MMHAPPPPPPPAHMM",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA"
        ).map { it.replace('U', 'C') }

        val patAllen = listOf(
            "....HHHHHH....",
            "...HHHHHHHH...",
            "..RROOOOOORR..",
            ".RRHPPPPPPPHRR.",
            ".RRHPPPPPPPHRR.",
            "RHHHPBMPBMPHHRR",
            "RHHHPPPPPPPPHRR",
            "RHHHHPPSSSPPHRR",
            ".RHHAPPPPPPPAH..",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA",
            "AAAAAAUSSCAAAAAA"
        ).map { it.replace('U', 'C') }

        val patSoldier = listOf(
            ".....MMMMMM.....",
            "...MMMMMMMMMM...",
            "..MMAAAAAAAAMM..",
            ".MMAAAAAAAAAAMM.",
            ".MAAAAAAAAAAAAM.",
            "MAACCCCCCCCCCAMM",
            "MACCRBCCCCBRCCAM",
            "MACCCCCCCCCCAMMM",
            ".MAAAAAAAAAAAMM.",
            "..MAAACCCAAAMM..",
            "....AASSCAAA....",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            "....AAUSSCAAA...",
            ".....AUSSCAA....",
            "......AAAC......"
        ).map { it.replace('U', 'C') }

        val patSoldierSword = listOf(
            "......DD......",
            "....DDDDDD....",
            "...DDRRRRDD...",
            "..DDDRRRRDDD..",
            ".DDDPPPPPDDD..",
            ".DDPBMPBMPDMM.",
            "MDPPPPPPPPDMM.",
            "MDPPSSSPPDMM..",
            ".MRRPPPPPPRRM.",
            "....RRSSCRRR....",
            "...RRRUSSCAAA...",
            "..RRRRRUSSCAAAA.",
            ".RRRRRRAUSSCAAA.",
            "RRRRRRRAUSSCAAAA",
            "RRRRRRRAUSSCAAAA",
            "RRRRRRRAUSSCAAAA"
        ).map { it.replace('U', 'C') }

        val patSoldierLance = listOf(
            "......DD......",
            "....DDDDDD....",
            "...DDKKKKDD...",
            "..DDDKKKKDDD..",
            ".DDDPPPPPDDD..",
            ".DDPBMPBMPDMM.",
            "MDPPPPPPPPDMM.",
            "MDPPSSSPPDMM..",
            ".MKKPPPPPPKKM.",
            "....KKSSCKKK....",
            "...KKKUSSCAAA...",
            "..KKKKKUSSCAAAA.",
            ".KKKKKKAUSSCAAA.",
            "KKKKKKKAUSSCAAAA",
            "KKKKKKKAUSSCAAAA",
            "KKKKKKKAUSSCAAAA"
        ).map { it.replace('U', 'C') }

        val patSoldierBow = listOf(
            "....GGGGGG....",
            "...GGGGGGGG...",
            "..GGHHHHHHGG..",
            ".GGHPPPPPPPHG.",
            ".GGHPPPPPPPHG.",
            "GGHHPBMPBMPHHG",
            "GGHHPPPPPPPPHG",
            "GGHHHPPSSSPPHG",
            ".GGHPPPPPPPHG.",
            "....EESSCEEE....",
            "...EEEUSSCAAA...",
            "..EEEEEUSSCAAAA.",
            ".EEEEEEAUSSCAAA.",
            "EEEEEEEAUSSCAAAA",
            "EEEEEEEAUSSCAAAA",
            "EEEEEEEAUSSCAAAA"
        ).map { it.replace('U', 'C') }

        val patSoldierMage = listOf(
            "......VV......",
            "....VVVVVV....",
            "...VVOOOOVV...",
            "..VVVOOOOVVV..",
            ".VVVPPPPPVVV..",
            ".VVPBMPBMPVMM.",
            "MVVPPPPPPPPVMM",
            "MVVPPSSSPPVVMM",
            ".VAAPPPPPPAAV.",
            "....VVSSCVVV....",
            "...VVVUSSCAAA...",
            "..VVVVVUSSCAAAA.",
            ".VVVVVVAUSSCAAA.",
            "VVVVVVVAUSSCAAAA",
            "VVVVVVVAUSSCAAAA",
            "VVVVVVVAUSSCAAAA"
        ).map { it.replace('U', 'C') }

        val patBoss = listOf(
            "Y............Y..",
            "YY..........YY..",
            ".YY........YY...",
            "..YY.MMMM.YY....",
            "...YYMMMMYY.....",
            "...MMAAAAMMM....",
            "..MMAAAAAAMMM...",
            ".MAACCCCCCAAM...",
            "MAACCRBCCBRCCAMM",
            "MAACCCCCCCCCCAMM",
            ".MAAACCCAAAMM...",
            "..MMAASSCAAAM...",
            "...AAAUSSCAAA...",
            "..AAAAAUSSCAAAA.",
            ".AAAAAAUSSCAAAAA",
            "AAAAAAAUSSCAAAAA"
        ).map { it.replace('U', 'C') }

        // キャラクターごとのパターンを選択
        val pattern = when {
            // Matching is by exact name string, so a renamed unit stops matching. It then falls
            // through to the boss list, then class checks, then the default soldier pattern.
            u.name == "リュカ" -> patRyuka
            u.name == "カイン" -> patCain
            u.name == "マリア" -> patMaria
            u.name == "レオ" -> patLeo
            u.name == "リン" -> patRin
            u.name == "アネット" -> patAnnette
            u.name == "アレン" -> patAllen
            // Named units are checked before the class checks below. This unit always gets the
            // lance pattern, whatever its className.
            u.name == "ボルス" -> patSoldierLance
            u.name == "シルフ" -> patSoldierBow
            u.name == "ルナ" -> patSoldierMage
            // This reuses another character's pattern but has its own entries in the colour
            // tables, so only the colours differ.
            u.name == "セレーネ" -> patAnnette
            // This list is checked before the class-based branches. A listed boss gets patBoss
            // even if its className also matches ソルジャー, ランサー, アーチャー or 魔道士.
            listOf("将軍ヴァルク", "中隊長ゼーレ", "騎士ゼクス", "守護教術師ガラム",
                   "衛兵特尉バルト", "烈火の将ベスビオ", "古城の主ロドヴィック",
                   "橋頭堡指揮官ガイル", "砂漠の毒蠍ザード", "墓碑の神官ルガディス",
                   "雷鳴の主ヴァルター", "氷壁の王アルリック", "強襲特科長バルドル",
                   "外郭の守護兵ドレイク", "王宮近衛長オルランド", "空中宮殿の魔導カローン",
                   "暗黒魔石の使徒ネガル").contains(u.name) -> patBoss

            // Either the exact name or the class name selects the pattern. Units matching none of
            // these get patSoldier.
            u.name == "帝国剣兵" || u.className == "ソルジャー" -> patSoldierSword
            u.name == "帝国槍兵" || u.className == "ランサー" -> patSoldierLance
            u.name == "帝国弓兵" || u.className == "アーチャー" -> patSoldierBow
            u.name == "帝国魔道士" || u.className == "魔道士" -> patSoldierMage
            else -> patSoldier
        }

        // カラー設定（キャラクターごとに H/I/A/C/M/N の色を個別設定）

        val hColor = when (u.name) {
            "リュカ" -> 0xFF3B82F6.toInt()
            "カイン" -> 0xFFEF4444.toInt()
            "マリア" -> 0xFFF472B6.toInt()
            "レオ" -> 0xFF92400E.toInt()
            "リン" -> 0xFF8B5CF6.toInt()
            "アネット" -> 0xFF06B6D4.toInt()
            "アレン" -> 0xFF1E293B.toInt()
            "ボルス" -> 0xFF475569.toInt()
            "シルフ" -> 0xFFFBBF24.toInt()
            "ルナ" -> 0xFFBE185D.toInt()
            "セレーネ" -> 0xFF10B981.toInt()

            else -> if (u.isAlly) 0xFF64748B.toInt() else 0xFFEF4444.toInt()
        }

        // All six colour tables are keyed by the same names as the pattern choice. Any other name,
        // bosses and generic soldiers included, gets one shared colour per ally or enemy side,
        // chosen by isAlly.
        val iColor = when (u.name) {
            "リュカ" -> 0xFF1D4ED8.toInt()
            "カイン" -> 0xFF78350F.toInt()
            "マリア" -> 0xFFDB2777.toInt()
            "レオ" -> 0xFF451A03.toInt()
            "リン" -> 0xFF6D28D9.toInt()
            "アネット" -> 0xFF0E7490.toInt()
            "アレン" -> 0xFF0F172A.toInt()
            "ボルス" -> 0xFF334155.toInt()
            "シルフ" -> 0xFFD97706.toInt()
            "ルナ" -> 0xFF831843.toInt()
            "セレーネ" -> 0xFF047857.toInt()

            else -> if (u.isAlly) 0xFF475569.toInt() else 0xFF991B1B.toInt()
        }

        val aColor = when (u.name) {
            "リュカ" -> 0xFF312E81.toInt()
            "カイン" -> 0xFFDC2626.toInt()
            "マリア" -> 0xFFF1F5F9.toInt()
            "レオ" -> 0xFF16A34A.toInt()
            "リン" -> 0xFF4C1D95.toInt()
            "アネット" -> 0xFF0891B2.toInt()
            "アレン" -> 0xFFEF4444.toInt()
            "ボルス" -> 0xFFE2E8F0.toInt()
            "シルフ" -> 0xFF16A34A.toInt()
            "ルナ" -> 0xFF312E81.toInt()
            "セレーネ" -> 0xFFFFD700.toInt()

            else -> if (u.isAlly) 0xFF475569.toInt() else 0xFF450A0A.toInt()
        }

        val cColor = when (u.name) {
            "リュカ" -> 0xFF1E1B4B.toInt()
            "カイン" -> 0xFF991B1B.toInt()
            "マリア" -> 0xFFCBD5E1.toInt()
            "レオ" -> 0xFF14532D.toInt()
            "リン" -> 0xFF2E1065.toInt()
            "アネット" -> 0xFF155E75.toInt()
            "アレン" -> 0xFF991B1B.toInt()
            "ボルス" -> 0xFF64748B.toInt()
            "シルフ" -> 0xFF14532D.toInt()
            "ルナ" -> 0xFF1E1B4B.toInt()
            "セレーネ" -> 0xFFB45309.toInt()

            else -> if (u.isAlly) 0xFF334155.toInt() else 0xFF310808.toInt()
        }

        val mColor = when (u.name) {
            "リュカ" -> 0xFFE2E8F0.toInt()
            "カイン" -> 0xFFE2E8F0.toInt()
            "マリア" -> 0xFFFBBF24.toInt()
            "レオ" -> 0xFFFBBF24.toInt()
            "リン" -> 0xFFFBBF24.toInt()
            "アネット" -> 0xFFE2E8F0.toInt()
            "アレン" -> 0xFF475569.toInt()
            "ボルス" -> 0xFFFFD700.toInt()
            "シルフ" -> 0xFFE2E8F0.toInt()
            "ルナ" -> 0xFFD946EF.toInt()
            "セレーネ" -> 0xFFEF4444.toInt()

            else -> if (u.isAlly) 0xFF64748B.toInt() else 0xFFB45309.toInt()
        }

        val nColor = when (u.name) {
            "リュカ" -> 0xFF94A3B8.toInt()
            "カイン" -> 0xFF94A3B8.toInt()
            "マリア" -> 0xFFD97706.toInt()
            "レオ" -> 0xFFB45309.toInt()
            "リン" -> 0xFFB45309.toInt()
            "アネット" -> 0xFF94A3B8.toInt()
            "アレン" -> 0xFF334155.toInt()
            "ボルス" -> 0xFFB45309.toInt()
            "シルフ" -> 0xFF94A3B8.toInt()
            "ルナ" -> 0xFF701A75.toInt()
            "セレーネ" -> 0xFF991B1B.toInt()

            else -> if (u.isAlly) 0xFF475569.toInt() else 0xFF78350F.toInt()
        }

        val pixelPaint = Paint().apply { style = Paint.Style.FILL }
        // The grid spans 1.95 * radius, slightly less than the circle's diameter. For example,
        // radius 40 gives a 78 px grid and a 4.875 px cell.
        val gs = radius * 1.95f / 16f // ドット1つの大きさ
        // Half the grid width is subtracted so the grid is centred on cx. With radius 40 the left
        // edge is cx - 39.
        val sx = cx - radius * 1.95f / 2f
        val sy = cy - radius * 1.95f / 2f

        // Only rows 0..15 and columns 0..15 are read. Characters past index 15 in either direction
        // are never drawn.
        for (row in 0..15) {
            // A pattern with fewer than 16 rows leaves its missing bottom rows empty instead of
            // failing.
            val line = pattern.getOrNull(row) ?: continue
            for (col in 0..15) {
                // Rows are 14 to 16 characters long. Cells past a row's end read as ' ' and are
                // left empty, so short rows are not padded or centred.
                val ch = line.getOrNull(col) ?: ' '
                // '.', ' ' and any code not listed here map to 0, which means "draw nothing".
                // Every listed colour has alpha 0xFF, so none of them equals 0.
                val color = when (ch) {
                    'H' -> hColor
                    'I' -> iColor
                    'A' -> aColor
                    'C' -> cColor
                    'M' -> mColor
                    'N' -> nColor
                    'Y' -> 0xFFFFD700.toInt() // 金色
                    'D' -> 0xFFE2E8F0.toInt()
                    'P' -> 0xFFFFDDC1.toInt() // 肌
                    'B' -> 0xFF121212.toInt() // 瞳
                    'W' -> 0xFFFFFFFF.toInt() // 白
                    'R' -> 0xFFEF4444.toInt()
                    'O' -> 0xFFF97316.toInt()
                    'K' -> 0xFF3B82F6.toInt()
                    'G' -> 0xFF22C55E.toInt()
                    'V' -> 0xFF8B5CF6.toInt()
                    'S' -> 0xFFE8B291.toInt()
                    'E' -> 0xFF10B981.toInt()
                    else -> 0
                }
                // Skipping colour 0 leaves whatever is already on the canvas showing through the
                // face's empty cells.
                if (color != 0) {
                    // One Paint is reused for every cell, so its colour must be set before each
                    // drawRect.
                    pixelPaint.color = color
                    // For example, column 3 with a 4.875 px cell starts 14.625 px right of sx.
                    // Neighbouring squares share edges, so adjacent cells leave no gaps.
                    val left = sx + col * gs
                    val top = sy + row * gs
                    canvas.drawRect(left, top,
                        left + gs, top + gs, pixelPaint)
                }
            }
        }
    }

}
