package com.example

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class GameView(context: Context) : View(context) {

    private var selectedUnit: UnitCharacter? = null
    /**
     * These paints are shared and mutated by every draw step, so each section must set its own
     * color, size and typeface before drawing.
     */
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG)

    // === 武器の種類と表示名・表示色 ===
    enum class WeaponType(val displayName: String, val color: Int) {
        // ARGB literals with alpha FF exceed Int range, so toInt() keeps the same bits as a
        // negative Int.
        SWORD("剣", 0xFFFF5252.toInt()),          // 剣 (赤)
        LANCE("槍", 0xFF448AFF.toInt()),          // 槍 (青)
        AXE("斧", 0xFF4CAF50.toInt()),            // 斧 (緑)
        BOW("弓", 0xFFFF9800.toInt()),            // 弓 (オレンジ色)
        MAGIC("魔法", 0xFF9C27B0.toInt()),        // 魔法 (紫)
        STAFF("ライブの杖", 0xFFE040FB.toInt()),  // ライブの杖 (ピンク)
        NONE("なし", 0xFF9E9E9E.toInt())          // なし (灰色)
    }

    // === キャラクターのステータス画面 ===
    private fun drawCharacterStatusScreen(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // With no selected unit, nothing is drawn, not even the dimming backdrop.
        val u = selectedUnit ?: return

        // 背景の薄暗い幕
        paintFill.color = 0xEA1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        // 中央カードの枠
        val wW = width * 0.9f
        // The card height is fixed in dp while its width scales with the view. All content is
        // placed at dp offsets from ry and must stay inside 340dp.
        val wH = 340f * density
        val rx = (width - wW) / 2f
        val ry = height * 0.12f
        val box = RectF(rx, ry, rx + wW, ry + wH)

        // カード背景
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(box, 16f * density, 16f * density, paintFill)

        // アクセントライン（陣営で色を切り替え）
        paintLine.color = if (u.isAlly) 0xFFD0BCFF.toInt() else 0xFFF2B8B5.toInt()
        paintLine.strokeWidth = 2f * density
        canvas.drawRoundRect(box, 16f * density, 16f * density, paintLine)

        // タイトル
        paintText.textSize = 16.5f * density
        paintText.color = if (u.isAlly) 0xFFD0BCFF.toInt() else 0xFFF2B8B5.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val header = "⚜️ 王国行軍軍令（ステータス）"
        // The text is measured after its size and typeface are set, so the centering matches what
        // is drawn.
        canvas.drawText(header, box.centerX() - paintText.measureText(header) / 2f, ry + 25f * density, paintText)

        // プロフィール：丸アイコン＋名前
        val avatarRadius = 26f * density
        val avatarX = rx + 0.2f * wW
        val avatarY = ry + 75f * density

        // The translucent black circle below is drawn over this one at the same radius, which
        // darkens the faction color. Drawing it first would hide it.
        paintFill.color = if (u.isAlly) 0xFF1D4ED8.toInt() else 0xFFB91C1C.toInt()
        canvas.drawCircle(avatarX, avatarY, avatarRadius + 3f * density, paintFill)

        paintFill.color = 0x33000000
        canvas.drawCircle(avatarX, avatarY, avatarRadius + 3f * density, paintFill)

        drawCharacterFace(canvas, u, avatarX, avatarY, avatarRadius, density)

        paintText.textSize = 16f * density
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(u.name, avatarX + avatarRadius + 14f * density, ry + 64f * density, paintText)

        paintText.textSize = 12.5f * density
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.typeface = Typeface.MONOSPACE
        val classRole = "兵種: ${u.className}"
        canvas.drawText(classRole, avatarX + avatarRadius + 14f * density, ry + 80f * density, paintText)

        val levelInfo = "Lv ${u.level} (経験値: ${u.exp}/100)"
        canvas.drawText(levelInfo, avatarX + avatarRadius + 14f * density, ry + 96f * density, paintText)

        // セパレータ
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1f * density
        canvas.drawLine(rx + 15f * density, ry + 115f * density, rx + wW - 15f * density, ry + 115f * density, paintLine)

        // ステータス欄
        val col1X = rx + 20f * density
        // The second column starts just past the card's midpoint.
        val col2X = rx + 0.52f * wW
        val gridY = ry + 135f * density

        paintText.textSize = 13.5f * density
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("[ 基本戦闘力 ]", col1X, gridY, paintText)

        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.MONOSPACE
        paintText.textSize = 12.5f * density

        val statsList = listOf(
            "現在HP   : ${u.hp} / ${u.maxHp}",
            "力(腕力) : ${u.str}",
            "魔力     : ${u.magic}",
            "技(命中) : ${u.skill}",
            "速さ     : ${u.speed}",
            "守備力   : ${u.def}",
            "移動力   : ${u.moveRange}"
        )
        // Seven rows 19dp apart put the last baseline at gridY + 134dp, which is ry + 269dp, well
        // above the footer at ry + 328dp.
        var sy = gridY + 20f * density
        for (st in statsList) {
            canvas.drawText(st, col1X, sy, paintText)
            sy += 19f * density
        }

        paintText.color = 0xFFFFF176.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        paintText.textSize = 13.5f * density
        canvas.drawText("[ 帯同装備 ]", col2X, gridY, paintText)

        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.MONOSPACE
        paintText.textSize = 12.5f * density

        val statLabel = "武器種: ${u.weaponType.displayName}"
        canvas.drawText(statLabel, col2X, gridY + 20f * density, paintText)

        // Units with NONE show no durability bracket.
        val durabilitySuffix = if (u.weaponType != WeaponType.NONE) " [${u.weaponDurability}/${u.maxDurability}]" else ""
        val weaponLabel = "武装名: ${u.weaponName}$durabilitySuffix"
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(weaponLabel, col2X, gridY + 40f * density, paintText)
        paintText.typeface = Typeface.MONOSPACE
        paintText.color = 0xFFCAC4D0.toInt()

        val rangeLabel = "射程  : ${u.minRange} ~ ${u.maxRange}"
        canvas.drawText(rangeLabel, col2X, gridY + 60f * density, paintText)

        val advantageTip = when (u.weaponType) {
            WeaponType.SWORD -> "有利  : 槍に対して通常有利"
            WeaponType.LANCE -> "有利  : 斧に対して通常有利"
            WeaponType.BOW -> "特効  : カウンターのない遠距離狙撃"
            WeaponType.MAGIC -> "魔法  : 魔防の薄い重装兵に絶対特攻"
            WeaponType.STAFF -> "回復  : 傷ついた同盟軍を治癒"
            else -> "有利  : なし"
        }
        canvas.drawText(advantageTip, col2X, gridY + 80f * density, paintText)

        // 与ダメージや回復量
        val bonusPower = if (u.weaponType == WeaponType.STAFF) (u.magic + 10) else (if (u.weaponType == WeaponType.MAGIC) u.magic else u.str) + 5
        val powerLabel = if (u.weaponType == WeaponType.STAFF) "基本回復量: ${bonusPower} HP" else "基本攻撃力: ${bonusPower}"
        canvas.drawText(powerLabel, col2X, gridY + 100f * density, paintText)

        // 説得状態ステータス
        if (u.canBePersuaded) {
            paintText.color = 0xFFEF4444.toInt()
            paintText.typeface = Typeface.DEFAULT_BOLD
            val psStr = "★説得主: ${u.persuadeBy}"
            canvas.drawText(psStr, col2X, gridY + 125f * density, paintText)
        } else if (u.name == "リュカ") {
            paintText.color = 0xFF60A5FA.toInt()
            paintText.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("★特殊技能: 説得・制圧(城門)", col2X, gridY + 125f * density, paintText)
        } else if (u.name == "マリア") {
            paintText.color = 0xFF60A5FA.toInt()
            paintText.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("★特殊技能: 説得(アレンのみ)", col2X, gridY + 125f * density, paintText)
        }

        // 閉じるフッター
        paintText.textSize = 12.5f * density
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val dismissTxt = "【BまたはAボタン】で地図に戻る"
        canvas.drawText(dismissTxt, box.centerX() - paintText.measureText(dismissTxt) / 2f, ry + wH - 12f * density, paintText)
    }
}
