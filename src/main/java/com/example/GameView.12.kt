package com.example

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/**
 * Custom view that draws the level-up, shop, defeat, victory and message-banner overlays. All
 * sizes are in dp, multiplied by the screen density d.
 */
class GameView ( context: Context) : View(context){

    private var gold = 0

    /**
     * These three paints are shared by every overlay, so each draw routine sets color, size and
     * typeface before drawing rather than relying on leftover state.
     */
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private var shopSelectedIndex = 0
    /**
     * One flag per stat row of the level-up screen, in the order max HP, str/magic, skill, speed,
     * def (indices 0–4). A set flag means that stat rose by exactly 1.
     */
    private val levelUpRises = BooleanArray(8)



    /**
     * Colors are ARGB ints. Literals with alpha of 0x80 or more overflow Int as written, hence the
     * toInt() calls.
     */
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),        // 剣種 (赤色)
        LANCE("槍", 0xFF448AFF.toInt()),        // 槍種 (青色)
        AXE("斧", 0xFF4CAF50.toInt()),         // 斧種 (緑色)
        BOW("弓", 0xFFFF9800.toInt()),         // 弓
        MAGIC("魔法", 0xFF9C27B0.toInt()),     // 魔法
        STAFF("ライブの杖", 0xFFE040FB.toInt()), // 杖
        NONE("なし", 0xFF9E9E9E.toInt())
    }


    // ゲームメッセージ表示用
    private var gameMessageText: String? = null
    /**
     * Absolute expiry time in wall-clock milliseconds, compared against
     * System.currentTimeMillis().
     */
    private var gameMessageTimer: Long = 0L
    private var gameMessageColor = 0xFFD0BCFF.toInt()




    // ショップリスト
    private val shopItems: List<ShopItem>
    private var selectedUnit: UnitCharacter? = null



    // レベルアップ演出用データ
    private var levelUpUnit: UnitCharacter? = null






    /**
     * Expects levelUpUnit to already hold its new level and stats. The "before" values are rebuilt
     * from levelUpRises instead of being stored.
     */
    private fun drawLevelUpScreen(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val u = levelUpUnit ?: return

        paintFill.color = 0xEA1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        val wW = width * 0.85f
        val wH = d * 290f
        val rx = (width - wW) / 2f
        val ry = height * 0.20f

        val box = RectF(rx, ry, rx + wW, ry + wH)
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(box, d * 16f, d * 16f, paintFill)

        paintLine.color = 0xFFD0BCFF.toInt()
        paintLine.strokeWidth = d * 2f
        canvas.drawRoundRect(box, d * 16f, d * 16f, paintLine)

        paintText.textSize = 20f * d
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val title = "レベルアップ！"
        canvas.drawText(title, box.centerX() - paintText.measureText(title) / 2f, ry + 36f * d, paintText)

        paintText.textSize = 14.5f * d
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.MONOSPACE
        // level has already been incremented, so level 5 shows as "LV 4 ▶ 5".
        val nameInfo = u.name + " (LV ${u.level - 1} ▶ ${u.level})"
        canvas.drawText(nameInfo, box.centerX() - paintText.measureText(nameInfo) / 2f, ry + 60f * d, paintText)

        val stats = listOf("最大HP", "力 / 魔", "技量", "速さ", "守備")
        // Each previous value is the current one minus 1 if that row's rise flag is set. For
        // example, maxHp 20 with a rise shows "19 ▶ 20". Staff users show magic in row 1 instead
        // of str.
        val prevStats = intArrayOf(
            u.maxHp - (if (levelUpRises[0]) 1 else 0),
            (if (u.weaponType == WeaponType.STAFF) u.magic else u.str) - (if (levelUpRises[1]) 1 else 0),
            u.skill - (if (levelUpRises[2]) 1 else 0),
            u.speed - (if (levelUpRises[3]) 1 else 0),
            u.def - (if (levelUpRises[4]) 1 else 0)
        )
        val nextStats = intArrayOf(
            u.maxHp,
            if (u.weaponType == WeaponType.STAFF) u.magic else u.str,
            u.skill,
            u.speed,
            u.def
        )

        // Rows sit at 95, 125, 155, 185 and 215 dp inside the fixed 290 dp window, which leaves
        // room for the close hint at 272 dp.
        var currentY = ry + 95f * d
        for (i in stats.indices) {
            paintText.textSize = 13.5f * d
            paintText.color = 0xFFCAC4D0.toInt()
            canvas.drawText(stats[i], rx + 40f * d, currentY, paintText)

            paintText.color = 0xFFE6E1E5.toInt()
            canvas.drawText("${prevStats[i]}   ▶", rx + box.width() * 0.42f, currentY, paintText)

            canvas.drawText(" ${nextStats[i]}", rx + box.width() * 0.65f, currentY, paintText)

            if (levelUpRises[i]) {
                paintText.color = 0xFF22C55E.toInt()
                canvas.drawText(" ＋１ ! ", rx + box.width() * 0.74f, currentY, paintText)
            }
            currentY += 30f * d
        }

        paintText.textSize = 12.5f * d
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val confirmMsg = "【Aボタン】または画面タップで閉じる"
        canvas.drawText(confirmMsg, box.centerX() - paintText.measureText(confirmMsg) / 2f, ry + wH - 18f * d, paintText)
    }

    /**
     * Items start at 72 dp and step 25 dp, while the guide line sits at 328 dp. The eleventh row
     * would land at 322 dp and touch the guide.
     */
    private fun drawShopMenu(canvas: Canvas) {
        val d = resources.displayMetrics.density
        paintFill.color = 0xEA1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        val wW = width * 0.9f
        val wH = d * 340f
        val rx = (width - wW) / 2f
        val ry = height * 0.08f

        val box = RectF(rx, ry, rx + wW, ry + wH)
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(box, d * 16f, d * 16f, paintFill)
        paintLine.color = 0xFFFFF176.toInt()
        paintLine.strokeWidth = d * 2f
        canvas.drawRoundRect(box, d * 16f, d * 16f, paintLine)

        paintText.textSize = 15f * d
        paintText.color = 0xFFFFF176.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val header = "👑 アステール武器商店"
        canvas.drawText(header, box.centerX() - paintText.measureText(header) / 2f, ry + 25f * d, paintText)

        val selU = selectedUnit
        // With no selected unit, the header text changes and no "(装備不可)" marks are shown.
        val msgText = if (selU != null) "${selU.name} (${selU.className}) が購入します" else "カーソル位置の味方ユニットが購入します"
        paintText.textSize = 13f * d
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(msgText, box.centerX() - paintText.measureText(msgText) / 2f, ry + 44f * d, paintText)

        var currentY = ry + 72f * d
        paintText.textSize = 13.5f * d

        for (i in shopItems.indices) {
            val item = shopItems[i]
            // If shopSelectedIndex is outside the list, no row is highlighted.
            val isSelected = i == shopSelectedIndex

            if (isSelected) {
                // Alpha 0x22 fits in Int, so no toInt() is needed here.
                paintFill.color = 0x22FFF176
                canvas.drawRect(rx + 10f * d, currentY - 16f * d, rx + wW - 10f * d, currentY + 6f * d, paintFill)

                paintText.color = 0xFFFFF176.toInt()
                paintText.typeface = Typeface.DEFAULT_BOLD
                canvas.drawText("▶", rx + 15f * d, currentY, paintText)
            } else {
                paintText.color = 0xFFE6E1E5.toInt()
                paintText.typeface = Typeface.MONOSPACE
            }

            val equipNote = if (selU != null && !canEquipWeapon(selU.className, item.type)) " (装備不可)" else ""
            canvas.drawText("${item.name}$equipNote", rx + 30f * d, currentY, paintText)
            canvas.drawText("(威力+${item.statsBonus})", rx + 158f * d, currentY, paintText)

            // The price turns red when current gold is below the cost, giving an affordability
            // hint. Equal gold counts as affordable.
            paintText.color = if (gold >= item.cost) 0xFFFFF176.toInt() else 0xFFEF4444.toInt()
            val costStr = "${item.cost} G"
            val cWidth = paintText.measureText(costStr)
            canvas.drawText(costStr, rx + wW - 35f * d - cWidth, currentY, paintText)

            currentY += 25f * d
        }

        paintText.textSize = 12f * d
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val guideHudText = "【上下キー】選択  【Aキー】購入・装備  【Bキー】店を閉じる"
        canvas.drawText(guideHudText, box.centerX() - paintText.measureText(guideHudText) / 2f, ry + wH - 12f * d, paintText)
    }

    private fun drawGameOverScreen(canvas: Canvas) {
        val d = resources.displayMetrics.density
        paintFill.color = 0xFC1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        paintText.textSize = 32f * d
        paintText.color = 0xFFF2B8B5.toInt()
        paintText.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        val t1 = "敗  北"
        canvas.drawText(t1, (width - paintText.measureText(t1)) / 2f, height * 0.35f, paintText)

        paintText.textSize = 15f * d
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.typeface = Typeface.MONOSPACE
        val t2 = "王子リュカが討ち倒されました。王国奪還ならず..."
        canvas.drawText(t2, (width - paintText.measureText(t2)) / 2f, height * 0.45f, paintText)

        paintText.textSize = 16f * d
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val t3 = "画面タップでタイトルへ戻る"
        canvas.drawText(t3, (width - paintText.measureText(t3)) / 2f, height * 0.68f, paintText)
    }

    private fun drawGameWinScreen(canvas: Canvas) {
        val d = resources.displayMetrics.density
        paintFill.color = 0xFD1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        paintLine.color = 0x22D0BCFF
        paintLine.strokeWidth = d * 2f
        canvas.drawCircle(width / 2f, height * 0.45f, width * 0.3f, paintLine)
        canvas.drawCircle(width / 2f, height * 0.45f, width * 0.5f, paintLine)

        paintText.textSize = 32f * d
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        val t1 = "勝  利 !"
        canvas.drawText(t1, (width - paintText.measureText(t1)) / 2f, height * 0.35f, paintText)

        paintText.textSize = 15f * d
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.MONOSPACE
        val t2 = "帝国軍を殲滅し、アステール王国の栄光を取り戻した！"
        canvas.drawText(t2, (width - paintText.measureText(t2)) / 2f, height * 0.45f, paintText)

        paintText.textSize = 16f * d
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val t3 = "画面タップでタイトルへ戻る"
        canvas.drawText(t3, (width - paintText.measureText(t3)) / 2f, height * 0.68f, paintText)
    }

    // =====================================================================
    // [メッセージバー表示HUD]：ゲームメッセージを表示期限まで通知
    // =====================================================================
    private fun drawGameMessageOverlay(canvas: Canvas) {
        val currTime = System.currentTimeMillis()
        // The message is only hidden after expiry, never cleared here, so it stays stored until
        // replaced.
        val msg = gameMessageText ?: return
        if (currTime > gameMessageTimer) return

        val d = resources.displayMetrics.density
        val w = width.toFloat(); val h = height.toFloat()

        // バナーは画面上部の中央に配置
        val boxW = w * 0.9f
        val boxH = 46f * d
        val rx = (w - boxW) / 2f
        val ry = 88f * d

        val bounds = RectF(rx, ry, rx + boxW, ry + boxH)

        // 影描画
        paintFill.color = 0x88000000.toInt()
        // The shadow is the same rect shifted 2 dp right and down. It is drawn before the
        // background so only the offset edge shows.
        canvas.drawRoundRect(RectF(bounds.left + 2f*d, bounds.top + 2f*d, bounds.right + 2f*d, bounds.bottom + 2f*d), 8f * d, 8f * d, paintFill)

        // 背景：ダーク
        paintFill.color = 0xF21D1B20.toInt()
        canvas.drawRoundRect(bounds, 8f * d, 8f * d, paintFill)

        // 枠線：メッセージ色の細線
        paintLine.color = gameMessageColor
        paintLine.strokeWidth = 1.8f * d
        canvas.drawRoundRect(bounds, 8f * d, 8f * d, paintLine)

        // アクセント装飾：四隅にちいさなゴールドの飾り
        val deco = 5f * d
        paintFill.color = 0xFFFFD700.toInt()
        canvas.drawRect(rx, ry, rx + deco, ry + deco, paintFill) // 左上
        canvas.drawRect(rx + boxW - deco, ry, rx + boxW, ry + deco, paintFill) // 右上
        canvas.drawRect(rx, ry + boxH - deco, rx + deco, ry + boxH, paintFill) // 左下
        canvas.drawRect(rx + boxW - deco, ry + boxH - deco, rx + boxW, ry + boxH, paintFill) // 右下

        // 文字出力：太字のサンセリフ
        paintText.textSize = 14f * d
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paintText.color = 0xFFFFFFFF.toInt()

        // Messages over 40 chars are cut to 38 plus "...". A 45-char message becomes 41 chars, and
        // exactly 40 chars stays untouched.
        val displayMsg = if (msg.length > 40) msg.substring(0, 38) + "..." else msg

        // 文字の左側に、ゴールドの宝石（菱型）アイコン
        val dotX = rx + 16f * d
        val dotY = ry + boxH / 2f
        val gemSize = 6.5f * d
        // Diamond with its vertices gemSize away from the center, placed 16 dp in from the
        // banner's left edge.
        val path = android.graphics.Path().apply {
            moveTo(dotX, dotY - gemSize)
            lineTo(dotX + gemSize, dotY)
            lineTo(dotX, dotY + gemSize)
            lineTo(dotX - gemSize, dotY)
            close()
        }
        paintFill.color = 0xFFFFD700.toInt()
        canvas.drawPath(path, paintFill)

        // メッセージ文字列を表示
        canvas.drawText(displayMsg, dotX + 18f * d, ry + boxH / 2f + 4.5f * d, paintText)
    }

}
