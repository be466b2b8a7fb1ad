package com.example

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

@SuppressLint("ViewConstructor")
class GameView(context: Context) : View(context) {

    // ===== ストーリーダイアログ用変数群 =====
    private var currentStoryIndex = 0
    private var currentStage = 0

    // ===== グローバルインスタンス展開用 =====
    private val paintText = Paint()
    private val paintFill = Paint()
    private val paintLine = Paint()

    // ===== クラス・データ定義 =====
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()), LANCE("槍", 0xFF448AFF.toInt()), AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()), MAGIC("魔法", 0xFF9C27B0.toInt()), STAFF("ライブの杖", 0xFFE040FB.toInt()), NONE("なし", 0xFF9E9E9E.toInt())
    }

    private val storyDialogues = emptyList<DialogueLine>()
    private var mapTop = 0f // 演算座標起点

    // ---------------------------------------------------------
    // 画面描画時：ストーリーダイアログ・メイン画面
    // ---------------------------------------------------------
    private fun drawStoryDialogueScreen(canvas: Canvas) {
        val sw = width.toFloat()
        val density = resources.displayMetrics.density

        // 背景に暗めの半透明レイヤー
        paintFill.color = 0xD5121116.toInt()
        canvas.drawRect(0f, 0f, sw, height.toFloat(), paintFill)

        // With an index outside storyDialogues, only the dimmed background is drawn and the panel
        // is skipped.
        if (currentStoryIndex < 0 || currentStoryIndex >= storyDialogues.size) return

        val d = storyDialogues[currentStoryIndex]

        // 中央の会話パネル（コンテナ）
        val panelW = sw * 0.94f
        val panelH = 194f * density
        // The panel is centred horizontally. At a width of 1000px, panelW is 940 and panelX is 30.
        val panelX = (sw - panelW) / 2f
        val panelY = mapTop + 16f * density
        val rect = RectF(panelX, panelY, panelX + panelW, panelY + panelH)

        paintFill.color = 0xFF1D1B20.toInt()
        canvas.drawRoundRect(rect, 14f * density, 14f * density, paintFill)

        paintLine.color = if (d.isLeft) 0xFFD0BCFF.toInt() else 0xFFEF4444.toInt()
        paintLine.strokeWidth = 2.5f * density
        canvas.drawRoundRect(rect, 14f * density, 14f * density, paintLine)

        // 左右の立ち絵設定データ
        val faceRadius = 38f * density
        val charCx = if (d.isLeft) panelX + 52f * density else panelX + panelW - 52f * density
        val charCy = panelY + 82f * density

        // 顔データ表示背景
        paintFill.color = if (d.isLeft) 0xFF2A3BB8.toInt() else 0xFF8A1E1E.toInt()
        // The backing circle is 2dp wider than the face, so it shows as a ring.
        canvas.drawCircle(charCx, charCy, faceRadius + 2f * density, paintFill)

        // キャラ本体をマッキングしてダイアログ画面に中継
        val mockFjCharacter = UnitCharacter(999, d.faceMock, d.isLeft, "", 1, 0, 10, 10, 1, 1, 1, 1, 1, 1, WeaponType.SWORD, "", 0, 0)
        drawCharacterFace(canvas, mockFjCharacter, charCx, charCy, faceRadius, density)

        // 会話名エリア
        val nameStr = d.speaker
        paintText.textSize = 16f * density
        paintText.typeface = Typeface.DEFAULT_BOLD
        paintText.color = 0xFFFFFFFF.toInt()
        val textW = paintText.measureText(nameStr)
        val nameBoxW = textW + 32f * density
        val nameBoxH = 30f * density
        val nameBoxX = if (d.isLeft) panelX + 12f * density else panelX + panelW - 12f * density - nameBoxW
        // The name box is 30dp tall and starts 15dp above panelY, so it is centred on the panel's
        // top border.
        val nameBoxY = panelY - 15f * density
        val nameRect = RectF(nameBoxX, nameBoxY, nameBoxX + nameBoxW, nameBoxY + nameBoxH)

        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(nameRect, 6f * density, 6f * density, paintFill)
        paintLine.color = if (d.isLeft) 0xFFD0BCFF.toInt() else 0xFFF2B8B5.toInt()
        paintLine.strokeWidth = 1.2f * density
        canvas.drawRoundRect(nameRect, 6f * density, 6f * density, paintLine)
        canvas.drawText(nameStr, nameBoxX + 16f * density, nameBoxY + 21f * density, paintText)

        // 本文説明表示
        paintText.color = 0xFFFFFFFF.toInt()
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        val textPadding = 20f * density
        // The text sits on the side opposite the face. Its width runs to the panel edge minus
        // padding, or up to the face minus a 15dp gap.
        val textStartX = if (d.isLeft) charCx + faceRadius + 15f * density else panelX + textPadding
        val textMaxWidth = if (d.isLeft) panelX + panelW - textPadding - textStartX else charCx - faceRadius - 15f * density - textStartX

        // Wrapping starts at 16dp. More than four lines drops the size to 13.5dp, and exactly four
        // drops it to 14.5dp. The count is not rechecked after rewrapping.
        var foundTextSize = 16f * density
        var wrapLines = wrapTextForWidth(d.text, foundTextSize, textMaxWidth)

        if (wrapLines.size > 4) {
            foundTextSize = 13.5f * density
            wrapLines = wrapTextForWidth(d.text, foundTextSize, textMaxWidth)
        } else if (wrapLines.size > 3) {
            foundTextSize = 14.5f * density
            wrapLines = wrapTextForWidth(d.text, foundTextSize, textMaxWidth)
        }
        paintText.textSize = foundTextSize

        // This tests the line count after rewrapping, so the tighter spacing and higher first
        // baseline follow the final wrap, not the 16dp one.
        val lineHeightBase = if (wrapLines.size > 4) 22f * density else 26f * density
        var currentTextYPos = panelY + (if (wrapLines.size > 4) 36f else 46f) * density
        for (lineStr in wrapLines) {
            canvas.drawText(lineStr, textStartX, currentTextYPos, paintText)
            currentTextYPos += lineHeightBase
        }

        // 画面右下の操作ガイド案内
        paintText.textSize = 13f * density
        paintText.color = 0xCCFFD700.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val guideStr = "▼ [Aキー / 決定] または画面タップで進む"
        val guideStrW = paintText.measureText(guideStr)
        canvas.drawText(guideStr, panelX + panelW - guideStrW - 16f * density, panelY + panelH - 14f * density, paintText)

        paintText.textSize = 19.5f * density
        paintText.color = 0xFFFFD700.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        val headStr = "\u269c\ufe0f 第 ${currentStage} 章 物語イベント"
        val dtW = paintText.measureText(headStr)
        canvas.drawText(headStr, (sw - dtW) / 2f, panelY - 30f * density, paintText)
    }

    // ---------------------------------------------------------
    // ユーティリティ：物語セリフの自動行折り返し処理展開
    // ---------------------------------------------------------
    private fun wrapTextForWidth(text: String, size: Float, maxWidth: Float): List<String> {
        // Measuring depends on textSize, so it is swapped in for wrapping and restored afterwards.
        // The caller still sets its own size before drawing.
        val old = paintText.textSize
        paintText.textSize = size
        val lines = mutableListOf<String>()
        val paragraphs = text.split("\n")
        for (p in paragraphs) {
            var currentLine = ""
            for (char in p) {
                val nextLine = currentLine + char
                // Wrapping is per character, so it works without spaces. A character that
                // overflows begins the next line.
                if (paintText.measureText(nextLine) > maxWidth) {
                    lines.add(currentLine)
                    currentLine = char.toString()
                } else {
                    currentLine = nextLine
                }
            }
            // Empty paragraphs add no line, so consecutive newlines do not leave blank rows.
            if (currentLine.isNotEmpty()) {
                lines.add(currentLine)
            }
        }
        paintText.textSize = old
        return lines
    }
}
