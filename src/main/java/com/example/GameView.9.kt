package com.example

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

class GameView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * These rects must be assigned before the first draw. Reading an unassigned lateinit property
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var titleBtnNewGame: RectF
    private lateinit var titleBtnContinue: RectF
    private lateinit var titleBtnLoadSlot: RectF
    private lateinit var slotRects: Array<RectF>
    private lateinit var slotBackRect: RectF

    /**
     * The three paints are shared by every section. Each section sets the colour, width, size and
     * typeface it relies on before drawing.
     */
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("retro_tactics_prefs", Context.MODE_PRIVATE)

    private fun drawTitleScreen(canvas: Canvas) {
        // Sizes below are given in dp and multiplied by density to get pixels.
        val density = resources.displayMetrics.density
        // Wall-clock milliseconds drive every animation phase below.
        val time = System.currentTimeMillis()

        // 1. Night sky backdrop with soft glows
        paintFill.color = 0xFF0D0C10.toInt()
        // Literals above 0x7FFFFFFF are Long in Kotlin and need toInt(). Colours with alpha below
        // 0x80, like the next one, already fit in an Int.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        paintFill.color = 0x0E8F63F4
        canvas.drawCircle(width / 2f, height * 0.35f, width * 0.72f, paintFill)

        paintFill.color = 0x1AFFF176
        canvas.drawCircle(width / 2f, height * 0.35f, width * 0.42f, paintFill)

        // 2. Aesthetic Crest sun rays in background
        paintLine.color = 0x33FFD700
        paintLine.strokeWidth = 1.2f * density
        val crestX = width / 2f
        val crestY = height * 0.28f
        for (circleRing in listOf(0.24f, 0.255f)) {
            canvas.drawCircle(crestX, crestY, width * circleRing, paintLine)
        }

        // Eight rays, one every 45°, run from 0.18 to 0.28 of the width and cross both rings at
        // 0.24 and 0.255.
        for (angle in 0 until 360 step 45) {
            val rad = Math.toRadians(angle.toDouble())
            val startX = (crestX + Math.cos(rad) * width * 0.18f).toFloat()
            val startY = (crestY + Math.sin(rad) * width * 0.18f).toFloat()
            val endX = (crestX + Math.cos(rad) * width * 0.28f).toFloat()
            val endY = (crestY + Math.sin(rad) * width * 0.28f).toFloat()
            canvas.drawLine(startX, startY, endX, endY, paintLine)
        }

        // 3. Drifting sparkle particles that rise and wrap around
        val particles = listOf(
            Pair(0.12f, 0.08f), Pair(0.88f, 0.12f), Pair(0.22f, 0.42f), Pair(0.78f, 0.38f),
            Pair(0.15f, 0.72f), Pair(0.85f, 0.75f), Pair(0.48f, 0.05f), Pair(0.52f, 0.9f),
            Pair(0.32f, 0.22f), Pair(0.68f, 0.26f)
        )
        for ((index, fractions) in particles.withIndex()) {
            // A 250 ms offset per particle keeps them swaying out of step. The sway period is 2π ×
            // 400 ≈ 2513 ms and its amplitude is 8 dp.
            val phase = index * 250L
            val xSway = (Math.sin((time + phase) / 400.0) * 8.0 * density).toFloat()
            // ySpeed grows by one pixel every 90 ms, and index * 45 staggers the particles. It is
            // reduced modulo height so it stays below height. coerceAtLeast(1) keeps the modulo
            // from dividing by zero while the view has no size yet.
            val ySpeed = (time / 90L + index * 45) % height.coerceAtLeast(1)
            val px = width * fractions.first + xSway
            var py = height * fractions.second - ySpeed.toFloat()
            // The fractions are at most 0.9 and ySpeed is below height, so py is never below
            // -height. One wrap by height is enough to bring it back on screen.
            if (py < 0f) py += height.toFloat()

            paintFill.color = if (index % 2 == 0) 0xBBFFD700.toInt() else 0x99D0BCFF.toInt()
            // Crosses of light
            canvas.drawRect(px - 3.5f * density, py - 0.8f * density, px + 3.5f * density, py + 0.8f * density, paintFill)
            canvas.drawRect(px - 0.8f * density, py - 3.5f * density, px + 0.8f * density, py + 3.5f * density, paintFill)
        }

        // 4. Castle parapets at bottom
        paintFill.color = 0xFF07060A.toInt()
        val parapetY = height * 0.91f
        canvas.drawRect(0f, parapetY, width.toFloat(), height.toFloat(), paintFill)

        // Only even columns are drawn, so 14 columns give 7 merlons. For example, a width of 1400
        // px gives merlons 100 px wide and 14 dp tall.
        val crenWidth = width / 14f
        for (i in 0 until 14) {
            if (i % 2 == 0) {
                canvas.drawRect(i * crenWidth, parapetY - 14f * density, (i + 1f) * crenWidth, parapetY, paintFill)
            }
        }

        // 5. Serif title
        paintText.textSize = 25f * density
        paintText.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        val mainTitle = "レガリア・オブ・アステール"
        var textWidth = paintText.measureText(mainTitle)
        var textX = (width - textWidth) / 2f
        val textY = height * 0.18f

        // Shadow, then the title itself
        paintText.color = 0xFF311B92.toInt()
        // The shadow is drawn first, offset by 2.5 dp, so the title painted next covers all of it
        // but that offset.
        canvas.drawText(mainTitle, textX + 2.5f * density, textY + 2.5f * density, paintText)
        paintText.color = 0xFFD0BCFF.toInt()
        canvas.drawText(mainTitle, textX, textY, paintText)

        // 6. Subtitles / English Translation
        paintText.textSize = 11.5f * density
        paintText.color = 0xFFFFD700.toInt() // shining gold
        paintText.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val subTitle = "⚔️   R E G A L I A   O F   A S T E L   ⚔️"
        textWidth = paintText.measureText(subTitle)
        canvas.drawText(subTitle, (width - textWidth) / 2f, height * 0.23f, paintText)

        // 7. Story card
        val storyY = height * 0.31f
        val storyBgRect = RectF(width * 0.06f, height * 0.27f, width * 0.94f, height * 0.44f)
        paintFill.color = 0xAA141218.toInt()
        canvas.drawRoundRect(storyBgRect, 10f * density, 10f * density, paintFill)
        paintLine.color = 0x44D0BCFF
        paintLine.strokeWidth = 1f * density
        canvas.drawRoundRect(storyBgRect, 10f * density, 10f * density, paintLine)

        paintText.textSize = 12f * density
        paintText.color = 0xFFECE7F2.toInt()
        paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)

        val storyLines = listOf(
            "帝国の大軍勢の前に落日を迎えたアステール王国。",
            "滅び去る祖国を背に、逃げ延びた王子リュカは、",
            "聖王の証「レガリア」を掲げ、再び立ち上がる。"
        )
        var currentLineY = storyY
        for (line in storyLines) {
            val lw = paintText.measureText(line)
            canvas.drawText(line, (width - lw) / 2f, currentLineY, paintText)
            // Story lines start at 0.31 of the height and step 22 dp, so the third line sits 44 dp
            // below the first.
            currentLineY += 22f * density
        }

        // 8. Menu card
        val cardTopY = height * 0.47f
        val cardBottomY = height * 0.85f
        val cardRect = RectF(width * 0.06f, cardTopY, width * 0.94f, cardBottomY)

        paintFill.color = 0x661D1B20
        canvas.drawRoundRect(cardRect, 16f * density, 16f * density, paintFill)

        paintLine.color = 0x33D0BCFF
        paintLine.strokeWidth = 1.2f * density
        canvas.drawRoundRect(cardRect, 16f * density, 16f * density, paintLine)

        val cardLine1Y = cardTopY + 20f * density
        paintText.textSize = 11f * density
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        val tLabel = "TACTICAL OPERATIONS ROOM"
        val tlw = paintText.measureText(tLabel)
        canvas.drawText(tLabel, cardRect.centerX() - tlw / 2f, cardLine1Y, paintText)

        // 9. Titles Menus (New Game, Continue, Slot Select)
        val menusList = listOf(
            Triple(titleBtnNewGame, "👑 はじめから (New Game)", true),
            Triple(titleBtnContinue, "🛡️ ちゅうだんから再開 (Continue)", hasSuspendedGame()),
            Triple(titleBtnLoadSlot, "💾 セーブデータ選択 (Load Save)", true)
        )

        for ((rect, label, isActive) in menusList) {
            // An inactive entry is still drawn, only in dimmer colours.
            paintFill.color = if (isActive) 0xCD2B2930.toInt() else 0x33141218
            paintLine.color = if (isActive) 0xFFD0BCFF.toInt() else 0xFF49454F.toInt()
            paintLine.strokeWidth = 1.5f * density
            paintText.color = if (isActive) 0xFFFFFFFF.toInt() else 0xFF49454F.toInt()

            // The fill comes before the outline so the stroke stays visible on top.
            canvas.drawRoundRect(rect, 8f * density, 8f * density, paintFill)
            canvas.drawRoundRect(rect, 8f * density, 8f * density, paintLine)
            paintText.textSize = 14.5f * density
            paintText.typeface = Typeface.DEFAULT_BOLD
            val tw = paintText.measureText(label)
            // drawText places the baseline at y, so the 5 dp drop roughly centres the text in the
            // button.
            canvas.drawText(label, rect.centerX() - tw / 2f, rect.centerY() + 5f * density, paintText)
        }

        // 10. Rights and Footer Details
        paintText.textSize = 8.5f * density
        paintText.color = 0xFF5D5966.toInt()
        paintText.typeface = Typeface.MONOSPACE
        val copyright = "© 2026 Example Studio • Material 3 Full Screen Interface"
        val cw = paintText.measureText(copyright)
        canvas.drawText(copyright, (width - cw) / 2f, height - 16f * density, paintText)

        // This asks for another frame about 60 ms later on every title draw, which keeps the
        // particles moving. The slot screen schedules no such redraw.
        postInvalidateDelayed(60)
    }

    private fun drawSlotSelectStartScreen(canvas: Canvas) {
        val density = resources.displayMetrics.density
        paintFill.color = 0xFF1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        paintLine.color = 0x11636688
        canvas.drawCircle(width / 2f, height / 2f, width * 0.45f, paintLine)

        paintText.textSize = 19.5f * density
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val headTitle = "💾 記録の書（ロード）"
        canvas.drawText(headTitle, (width - paintText.measureText(headTitle)) / 2f, height * 0.16f, paintText)

        paintText.textSize = 13f * density
        paintText.color = 0xFFCAC4D0.toInt()
        val sub = "冒険を再開するセーブデータを選んでください"
        canvas.drawText(sub, (width - paintText.measureText(sub)) / 2f, height * 0.21f, paintText)

        for (slotNum in 0 until 3) {
            // slotRects must hold at least three rects, or this throws.
            val rect = slotRects[slotNum]
            // Keys are 1-based (slot_active_1 to slot_active_3). A missing key reads as an empty
            // slot, and a missing stage or gold falls back to stage 1 and 0G.
            val active = prefs.getBoolean("slot_active_${slotNum + 1}", false)

            // The empty-slot branch turns paintLine grey. Resetting it here keeps a later active
            // slot from inheriting that grey outline.
            paintFill.color = 0xFF2B2930.toInt()
            paintLine.color = 0xFFD0BCFF.toInt()
            paintLine.strokeWidth = 1.2f * density

            if (active) {
                canvas.drawRoundRect(rect, 10f * density, 10f * density, paintFill)
                canvas.drawRoundRect(rect, 10f * density, 10f * density, paintLine)

                val stage = prefs.getInt("slot_stage_${slotNum + 1}", 1)
                val gold = prefs.getInt("slot_gold_${slotNum + 1}", 0)

                paintText.textSize = 15.5f * density
                paintText.color = 0xFFFFF176.toInt()
                paintText.typeface = Typeface.DEFAULT_BOLD
                val slotTitle = "✨ スロット ${slotNum+1} : 聖王の進軍章"
                canvas.drawText(slotTitle, rect.left + 16f * density, rect.top + 24f * density, paintText)

                paintText.textSize = 12.5f * density
                paintText.color = 0xFFE6E1E5.toInt()
                paintText.typeface = Typeface.MONOSPACE
                val details = "攻略段階: ステージ $stage  |  所持金: ${gold}G"
                canvas.drawText(details, rect.left + 16f * density, rect.top + 44f * density, paintText)
            } else {
                paintLine.color = 0xFF49454F.toInt()
                canvas.drawRoundRect(rect, 10f * density, 10f * density, paintLine)

                paintText.textSize = 13.5f * density
                paintText.color = 0xFF938F99.toInt()
                paintText.typeface = Typeface.DEFAULT_BOLD
                val emptyStr = "―― スロット ${slotNum+1} : 記録がありません ――"
                canvas.drawText(emptyStr, rect.centerX() - paintText.measureText(emptyStr) / 2f, rect.centerY() + 4f * density, paintText)
            }
        }

        // Back button
        paintFill.color = 0xFF49454F.toInt()
        canvas.drawRoundRect(slotBackRect, 16f * density, 16f * density, paintFill)
        paintText.textSize = 13.5f * density
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val backTxt = "タイトルへ戻る"
        canvas.drawText(backTxt, slotBackRect.centerX() - paintText.measureText(backTxt) / 2f,
            slotBackRect.centerY() + 4.5f * density, paintText)
    }

}
