package com.example

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class GameView : View {

    enum class GameState {
        TITLE,
        SLOT_SELECT_START,
        STAGE_CLEAR_SAVE,
        PLAYER_SELECT,
        PLAYER_MOVE_HIGHLIGHT,
        PLAYER_ACTION_MENU,
        PLAYER_TARGET_SELECT,
        COMBAT_ANIMATION,
        LEVEL_UP_SCREEN,
        SHOP_MENU,
        GAME_OVER,
        GAME_WIN,
        CHARACTER_STATUS,
        STORY_DIALOGUE
    }

    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG)

    private var cardTop = 0f
    private var cardHeight = 0f

    private var selectedUnit: UnitCharacter? = null
    private var settingsShowDangerArea = false
    private var gameState = GameState.TITLE
    private var cursorX = 0
    private var cursorY = 0

    /**
     * All of these must be assigned before drawVirtualController runs, or lateinit access throws.
     * The d-pad and A/B rects are read on every call, while the other three are read only during
     * player-phase states.
     */
    private lateinit var btnUp: RectF
    private lateinit var btnDown: RectF
    private lateinit var btnLeft: RectF
    private lateinit var btnRight: RectF
    private lateinit var btnA: RectF
    private lateinit var btnB: RectF
    private lateinit var btnRangeToggle: RectF
    private lateinit var btnSettings: RectF
    private lateinit var btnTurnEnd: RectF

    private fun drawVirtualController(canvas: Canvas) {
        // Every size here is in dp, multiplied into pixels. At density 3, a 16 dp corner radius is
        // 48 px.
        val dp = resources.displayMetrics.density

        // The card spans the middle 90% of the view width. Its vertical extent comes only from
        // cardTop and cardHeight, which are 0 until assigned.
        val cardLeft = width * 0.05f
        val cardRight = width * 0.95f
        val cardRect = RectF(cardLeft, cardTop, cardRight, cardTop + cardHeight)

        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(cardRect, 16f * dp, 16f * dp, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1f * dp
        canvas.drawRoundRect(cardRect, 16f * dp, 16f * dp, paintLine)

        // A unit under the cursor takes priority, and the selected unit is shown only when the
        // cursor cell is empty.
        val targetUnit = getUnitAt(cursorX, cursorY) ?: selectedUnit
        if (targetUnit != null) {
            val avatarSize = 24f * dp
            // avatarSize is used as a radius, so the circle is 48 dp wide and its left edge sits
            // 14 dp inside the card. The text x below is centre + radius + 12 dp, which leaves a
            // 12 dp gap right of the circle.
            val avatarCenterX = cardLeft + 14f * dp + avatarSize
            val avatarCenterY = cardTop + cardHeight / 2f

            paintFill.color = if (targetUnit.isAlly) 0xFFD0BCFF.toInt() else 0xFFF2B8B5.toInt()
            canvas.drawCircle(avatarCenterX, avatarCenterY, avatarSize, paintFill)

            paintText.textSize = 18f * dp
            paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            paintText.color = if (targetUnit.isAlly) 0xFF381E72.toInt() else 0xFF601410.toInt()
            // The name must be non-empty, because substring(0, 1) throws on an empty string. It
            // takes one UTF-16 unit, so a name starting with a surrogate pair shows only half of
            // it.
            val abbr = targetUnit.name.substring(0, 1)
            val aw = paintText.measureText(abbr)
            // drawText takes a baseline y, so the 6 dp shift lowers the glyph toward the circle's
            // centre.
            canvas.drawText(abbr, avatarCenterX - aw / 2f, avatarCenterY + 6f * dp, paintText)

            paintText.textSize = 15f * dp
            paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paintText.color = Color.WHITE
            val headerInfo = "${targetUnit.name} (${targetUnit.className})"
            canvas.drawText(headerInfo, avatarCenterX + avatarSize + 12f * dp, cardTop + 30f * dp, paintText)

            paintText.textSize = 12f * dp
            paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            paintText.color = 0xFFCAC4D0.toInt()
            // Exp is always shown against a fixed 100.
            val subInfo = "Lv:${targetUnit.level} | Exp:${targetUnit.exp}/100 | HP:${targetUnit.hp}/${targetUnit.maxHp}"
            canvas.drawText(subInfo, avatarCenterX + avatarSize + 12f * dp, cardTop + 52f * dp, paintText)
        } else {
            if (gameState == GameState.STORY_DIALOGUE) {
                paintText.textSize = 15f * dp
                paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                paintText.color = 0xFFFFD700.toInt()
                canvas.drawText("物語イベント再生中 (STORY EVENT)", cardLeft + 16f * dp, cardTop + 30f * dp, paintText)

                paintText.textSize = 12f * dp
                paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                paintText.color = 0xFFE6E1E5.toInt()
                canvas.drawText("決定ボタン[A] または 画面タップで会話を進めます", cardLeft + 16f * dp, cardTop + 52f * dp, paintText)
            } else {
                paintText.textSize = 15f * dp
                paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                paintText.color = 0xFFD0BCFF.toInt()
                canvas.drawText("戦術作戦指揮 (TACTICS)", cardLeft + 16f * dp, cardTop + 30f * dp, paintText)

                paintText.textSize = 12f * dp
                paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                paintText.color = 0xFFCAC4D0.toInt()
                canvas.drawText("味方をタップまたは十字キーで選択してください", cardLeft + 16f * dp, cardTop + 52f * dp, paintText)
            }
        }

        // The turn-end, range and settings buttons are drawn only in these four player states.
        val isAlliedTurn = when (gameState) {
            GameState.PLAYER_SELECT,
            GameState.PLAYER_MOVE_HIGHLIGHT,
            GameState.PLAYER_ACTION_MENU,
            GameState.PLAYER_TARGET_SELECT -> true
            else -> false
        }

        if (isAlliedTurn) {
            paintFill.color = 0xFFE8DEF8.toInt()
            canvas.drawRoundRect(btnTurnEnd, 14f * dp, 14f * dp, paintFill)
            paintText.textSize = 13f * dp
            paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paintText.color = 0xFF1D192B.toInt()
            val endTxt = "⏳ ターン終了"
            val tw = paintText.measureText(endTxt)
            canvas.drawText(endTxt, btnTurnEnd.centerX() - tw / 2f, btnTurnEnd.centerY() + 4.5f * dp, paintText)

            if (settingsShowDangerArea) {
                paintFill.color = 0xFFB91C1C.toInt()
                canvas.drawRoundRect(btnRangeToggle, 14f * dp, 14f * dp, paintFill)
                paintLine.color = 0xFFF2B8B5.toInt()
                paintLine.strokeWidth = 1.2f * dp
                canvas.drawRoundRect(btnRangeToggle, 14f * dp, 14f * dp, paintLine)
                paintText.color = Color.WHITE
            } else {
                paintFill.color = 0xFF35343A.toInt()
                canvas.drawRoundRect(btnRangeToggle, 14f * dp, 14f * dp, paintFill)
                paintLine.color = 0xFFCAC4D0.toInt()
                paintLine.strokeWidth = 1f * dp
                canvas.drawRoundRect(btnRangeToggle, 14f * dp, 14f * dp, paintLine)
                paintText.color = 0xFFCAC4D0.toInt()
            }
            paintText.textSize = 13f * dp
            paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val rangeTxt = if (settingsShowDangerArea) "\u2694\ufe0f 危険域:ON" else "\ud83d\udee1\ufe0f 範囲表示"
            val rngTw = paintText.measureText(rangeTxt)
            canvas.drawText(rangeTxt, btnRangeToggle.centerX() - rngTw / 2f, btnRangeToggle.centerY() + 4.5f * dp, paintText)

            paintFill.color = 0xFF35343A.toInt()
            canvas.drawRoundRect(btnSettings, 14f * dp, 14f * dp, paintFill)
            paintLine.color = 0xFFD0BCFF.toInt()
            paintLine.strokeWidth = 1f * dp
            canvas.drawRoundRect(btnSettings, 14f * dp, 14f * dp, paintLine)
            paintText.textSize = 13f * dp
            paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paintText.color = 0xFFD0BCFF.toInt()
            val setTxt = "\u2699\ufe0f 戦術設定"
            val stw = paintText.measureText(setTxt)
            canvas.drawText(setTxt, btnSettings.centerX() - stw / 2f, btnSettings.centerY() + 4.5f * dp, paintText)
        }

        // The backdrop centre comes from the button rects. With dp = 2, btnUp.left = 100 and
        // btnDown.top = 400, the centre is (140, 360) and the radius is 110 px.
        val dPadJoystickCenterX = btnUp.left + 20f * dp
        val dPadJoystickCenterY = btnDown.top - 20f * dp

        // This literal fits in Int because its alpha byte is below 0x80, so it needs no toInt().
        // The 0xFF… colours are Long literals and do. An alpha of 0x11 (17/255) gives white at
        // about 7% opacity.
        paintFill.color = 0x11FFFFFF
        canvas.drawCircle(dPadJoystickCenterX, dPadJoystickCenterY, 55f * dp, paintFill)

        val dirs = listOf(
            Triple(btnUp, "▲", 0xFF49454F.toInt()),
            Triple(btnDown, "▼", 0xFF49454F.toInt()),
            Triple(btnLeft, "◀", 0xFF49454F.toInt()),
            Triple(btnRight, "▶", 0xFF49454F.toInt())
        )
        paintText.textSize = 15f * dp
        paintText.typeface = Typeface.DEFAULT_BOLD
        for (d in dirs) {
            paintFill.color = d.third
            canvas.drawRoundRect(d.first, 12f * dp, 12f * dp, paintFill)
            paintLine.color = 0xFF49454F.toInt()
            paintLine.strokeWidth = 1f * dp
            canvas.drawRoundRect(d.first, 12f * dp, 12f * dp, paintLine)
            paintText.color = 0xFFE6E1E5.toInt()
            val mw = paintText.measureText(d.second)
            canvas.drawText(d.second, d.first.centerX() - mw / 2f, d.first.centerY() + 5f * dp, paintText)
        }

        val actions = listOf(
            Triple(btnA, "A", 0xFFD0BCFF.toInt()),
            Triple(btnB, "B", 0xFF49454F.toInt())
        )
        for (act in actions) {
            paintFill.color = act.third
            canvas.drawOval(act.first, paintFill)
            // The outline uses the fill colour, so it thickens each button by 1.5 dp instead of
            // contrasting with it.
            paintLine.color = if (act.second == "A") 0xFFD0BCFF.toInt() else 0xFF49454F.toInt()
            paintLine.strokeWidth = 1.5f * dp
            canvas.drawOval(act.first, paintLine)
            paintText.color = if (act.second == "A") 0xFF381E72.toInt() else 0xFFE6E1E5.toInt()
            paintText.textSize = 15f * dp
            paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val wStr = paintText.measureText(act.second)
            canvas.drawText(act.second, act.first.centerX() - wStr / 2f, act.first.centerY() + 5.5f * dp, paintText)

            paintText.textSize = 8.5f * dp
            paintText.color = 0xFFCAC4D0.toInt()
            val foot = if (act.second == "A") "決定" else "戻る"
            // The caption baseline sits 11 dp below the oval's bottom edge.
            canvas.drawText(foot, act.first.centerX() - paintText.measureText(foot)/2f, act.first.bottom + 11f * dp, paintText)
        }
    }

}
