package com.example

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.abs

class GameView(context: Context) : View(context) {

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

    /**
     * Colors are ARGB. 0xFF… literals exceed Int range, so toInt() keeps the bit pattern as a
     * negative Int.
     */
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    private var cellSize = 0f
    private var mapLeft = 0f
    private var mapTop = 0f
    private var selectedUnit: UnitCharacter? = null
    private var settingsShowDangerArea = false
    private var gameState = GameState.TITLE
    private var mapSize = 0
    private var viewportSize = 0
    private var settingsShowGrid = false
    private val units = mutableListOf<UnitCharacter>()
    private var highlightedTiles: List<Pair<Int, Int>> = emptyList()
    private var targetableTiles: List<Pair<Int, Int>> = emptyList()
    private var cursorX = 0
    private var cursorY = 0
    /**
     * Both paints are shared by every draw method, so color and stroke width persist from one cell
     * and one method to the next. Each drawing step sets what it needs first.
     */
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // ================= 画面描画：マップ地形とタイルの具体的な描画ロジック =================
    private fun drawGridMap(canvas: Canvas) {
        val density = resources.displayMetrics.density
        paintLine.color = 0x22FFFFFF.toInt()
        paintLine.strokeWidth = 1.0f * density

        val offsetX = getCameraX()
        val offsetY = getCameraY()

        // The view is a square of viewportSize × viewportSize cells, offset into the map by the
        // camera.
        for (y in 0 until viewportSize) {
            for (x in 0 until viewportSize) {
                val mapX = x + offsetX
                val mapY = y + offsetY
                // Only the far edge is checked. Cells past the map's last row or column are
                // skipped and show whatever lies behind the view.
                if (mapX >= mapSize || mapY >= mapSize) continue

                val left = mapLeft + x * cellSize
                val top = mapTop + y * cellSize
                val rect = RectF(left, top, left + cellSize, top + cellSize)

                val tileType = getTerrainAt(mapX, mapY)
                // The base terrain color fills the cell first, and each branch below paints detail
                // on top. Types not listed keep just the base fill.
                paintFill.color = tileType.color
                canvas.drawRect(rect, paintFill)

                when (tileType) {
                    TerrainType.PLAINS -> {
                        paintLine.color = 0x5581C784.toInt()
                        paintLine.strokeWidth = 1.0f * density
                        canvas.drawLine(left + cellSize * 0.2f, top + cellSize * 0.6f, left + cellSize * 0.25f, top + cellSize * 0.4f, paintLine)
                        canvas.drawLine(left + cellSize * 0.25f, top + cellSize * 0.4f, left + cellSize * 0.35f, top + cellSize * 0.65f, paintLine)
                        canvas.drawLine(left + cellSize * 0.7f, top + cellSize * 0.7f, left + cellSize * 0.72f, top + cellSize * 0.45f, paintLine)

                        paintFill.color = 0xFFFFF9C4.toInt()
                        canvas.drawRect(left + cellSize * 0.6f, top + cellSize * 0.3f, left + cellSize * 0.68f, top + cellSize * 0.38f, paintFill)
                        paintLine.color = 0x7781C784.toInt()
                        canvas.drawLine(left + cellSize * 0.64f, top + cellSize * 0.38f, left + cellSize * 0.64f, top + cellSize * 0.55f, paintLine)
                    }
                    TerrainType.FOREST -> {
                        paintFill.color = 0xFF5D4037.toInt()
                        canvas.drawRect(left + cellSize * 0.4f, top + cellSize * 0.7f, left + cellSize * 0.6f, top + cellSize * 0.95f, paintFill)
                        paintFill.color = 0xFF003300.toInt()
                        val p1 = Path()
                        p1.moveTo(left + cellSize * 0.5f, top + cellSize * 0.25f)
                        p1.lineTo(left + cellSize * 0.15f, top + cellSize * 0.8f)
                        p1.lineTo(left + cellSize * 0.85f, top + cellSize * 0.8f)
                        p1.close()
                        canvas.drawPath(p1, paintFill)
                        paintFill.color = 0xFF2E7D32.toInt()
                        val p2 = Path()
                        p2.moveTo(left + cellSize * 0.5f, top + cellSize * 0.08f)
                        p2.lineTo(left + cellSize * 0.26f, top + cellSize * 0.55f)
                        p2.lineTo(left + cellSize * 0.74f, top + cellSize * 0.55f)
                        p2.close()
                        canvas.drawPath(p2, paintFill)
                    }
                    TerrainType.FORT -> {
                        paintLine.color = 0xFF3E2723.toInt()
                        paintLine.strokeWidth = 1.0f * density
                        paintFill.color = 0xFF8D6E63.toInt()
                        canvas.drawRoundRect(RectF(left + 3f, top + 3f, left + cellSize - 3f, top + cellSize - 3f), 4.0f * density, 4.0f * density, paintFill)
                        paintLine.color = 0xFF4E342E.toInt()
                        canvas.drawLine(left + 3f, top + cellSize * 0.5f, left + cellSize - 3f, top + cellSize * 0.5f, paintLine)
                        canvas.drawLine(left + cellSize * 0.33f, top + 3f, left + cellSize * 0.33f, top + cellSize * 0.5f, paintLine)
                        canvas.drawLine(left + cellSize * 0.66f, top + cellSize * 0.5f, left + cellSize * 0.66f, top + cellSize - 3f, paintLine)

                        paintLine.color = 0xFFECEFF1.toInt()
                        paintLine.strokeWidth = 1.5f * density
                        // The flag and pole use fixed pixel offsets from the cell top (4 to 11
                        // px). The flag's height therefore does not grow with cellSize.
                        canvas.drawLine(left + cellSize * 0.5f, top + 4f, left + cellSize * 0.5f, top + cellSize - 6f, paintLine)
                        paintFill.color = 0xFFFFD54F.toInt()
                        val flag = Path()
                        flag.moveTo(left + cellSize * 0.5f, top + 4f)
                        flag.lineTo(left + cellSize * 0.85f, top + 7f)
                        flag.lineTo(left + cellSize * 0.5f, top + 11f)
                        flag.close()
                        canvas.drawPath(flag, paintFill)
                    }
                    TerrainType.SHOP -> {
                        paintFill.color = 0xFFD32F2F.toInt()
                        canvas.drawRect(left + 2f, top + 2f, left + cellSize - 2f, top + cellSize * 0.42f, paintFill)
                        paintFill.color = 0xFFFFFFFF.toInt()
                        // Five stripe widths span the awning. With cellSize 50 a stripe is 10,
                        // giving white at x 12–22 and 32–42 over the red 2–48.
                        val wStripeW = cellSize * 0.2f
                        canvas.drawRect(left + 2f + wStripeW * 1, top + 2f, left + 2f + wStripeW * 2, top + cellSize * 0.42f, paintFill)
                        canvas.drawRect(left + 2f + wStripeW * 3, top + 2f, left + 2f + wStripeW * 4, top + cellSize * 0.42f, paintFill)

                        paintFill.color = 0xFF8D6E63.toInt()
                        canvas.drawRect(left + cellSize * 0.35f, top + cellSize * 0.42f, left + cellSize * 0.65f, top + cellSize - 2f, paintFill)
                        paintFill.color = 0xFFFFEB3B.toInt()
                        canvas.drawCircle(left + cellSize * 0.60f, top + cellSize * 0.70f, 1.2f * density, paintFill)
                        paintLine.color = 0xFFECEFF1.toInt()
                        paintLine.strokeWidth = 1.2f * density
                        canvas.drawLine(left + cellSize * 0.15f, top + cellSize * 0.50f, left + cellSize * 0.15f, top + cellSize * 0.85f, paintLine)
                    }
                    TerrainType.CASTLE -> {
                        paintFill.color = 0xFF455A64.toInt()
                        canvas.drawRect(left + 3f, top + cellSize * 0.38f, left + cellSize - 3f, top + cellSize - 2f, paintFill)
                        // Three battlements: left, centered and right. With cellSize 40 each is
                        // 9.2 wide.
                        val batW = cellSize * 0.23f
                        canvas.drawRect(left + 3f, top + 3f, left + 3f + batW, top + cellSize * 0.38f, paintFill)
                        canvas.drawRect(left + cellSize / 2f - batW / 2f, top + 3f, left + cellSize / 2f + batW / 2f, top + cellSize * 0.38f, paintFill)
                        canvas.drawRect(left + cellSize - 3f - batW, top + 3f, left + cellSize - 3f, top + cellSize * 0.38f, paintFill)
                        paintFill.color = 0xFF1C2833.toInt()
                        canvas.drawRoundRect(RectF(left + cellSize * 0.32f, top + cellSize * 0.55f, left + cellSize * 0.68f, top + cellSize - 2f), 3.0f * density, 3.0f * density, paintFill)
                        paintFill.color = 0xFFFFC107.toInt()
                        canvas.drawCircle(left + cellSize / 2f, top + 4f, 1.8f * density, paintFill)
                    }
                    TerrainType.WALL -> {
                        paintFill.color = 0xFF212F3D.toInt()
                        canvas.drawRect(rect, paintFill)
                        paintLine.color = 0xFF34495E.toInt()
                        paintLine.strokeWidth = 1.2f * density
                        canvas.drawLine(left, top + cellSize * 0.2f, left + cellSize * 0.6f, top + cellSize * 0.8f, paintLine)
                        canvas.drawLine(left + cellSize * 0.6f, top + cellSize * 0.8f, left + cellSize, top + cellSize * 0.7f, paintLine)
                        canvas.drawLine(left + cellSize * 0.3f, top, left + cellSize * 0.1f, top + cellSize * 0.5f, paintLine)
                        paintFill.color = 0xFF17202A.toInt()
                        val shadowPath = Path()
                        shadowPath.moveTo(left + cellSize * 0.6f, top + cellSize * 0.8f)
                        shadowPath.lineTo(left + cellSize, top + cellSize * 0.7f)
                        shadowPath.lineTo(left + cellSize, top + cellSize)
                        shadowPath.lineTo(left + cellSize * 0.4f, top + cellSize)
                        shadowPath.close()
                        canvas.drawPath(shadowPath, paintFill)
                    }
                    else -> {}
                }

                // Drawn after the terrain decoration, so the translucent red tints the detail as
                // well as the base fill.
                if (settingsShowDangerArea && getDangerTiles().contains(Pair(mapX, mapY))) {
                    // Literals whose top byte is below 0x80 fit in Int and need no toInt(). Those
                    // starting 0x80 or higher are Long literals elsewhere and are converted.
                    paintFill.color = 0x44EF5350
                    canvas.drawRect(rect, paintFill)
                }
                if (settingsShowGrid) {
                    paintLine.color = 0x11FFFFFF
                    canvas.drawRect(rect, paintLine)
                }
            }
        }
    }

    // ================= 画面描画：計算・ユニット状態としての危険エリアすべて算出 =================
    private fun getDangerTiles(): Set<Pair<Int, Int>> {
        // A set, so tiles covered by several enemies or several move tiles are stored once.
        val danger = mutableSetOf<Pair<Int, Int>>()
        // Only living enemies (hp above 0) contribute danger.
        val activeEnemies = units.filter { !it.isAlly && it.hp > 0 }
        for (enemy in activeEnemies) {
            // Danger is the union of attack rings around every tile the enemy can move to.
            val moveTiles = getMoveRangeTiles(enemy)
            for (tile in moveTiles) {
                val minR = enemy.minRange
                val maxR = enemy.maxRange
                // This scans a square but keeps only the Manhattan-distance ring from minR to
                // maxR. With minR 2 and maxR 2 that is 8 tiles; with minR 1 and maxR 2 it is 4 + 8
                // = 12. If minR is greater than maxR, nothing is added.
                for (dy in -maxR..maxR) {
                    for (dx in -maxR..maxR) {
                        val dist = abs(dx) + abs(dy)
                        if (dist in minR..maxR) {
                            val tx = tile.first + dx
                            val ty = tile.second + dy
                            // Tiles are clipped only to map bounds. Terrain is not checked, so
                            // walls inside the ring are marked too.
                            if (tx in 0 until mapSize && ty in 0 until mapSize) {
                                danger.add(Pair(tx, ty))
                            }
                        }
                    }
                }
            }
        }
        return danger
    }

    // ================= 画面描画：ユーザー選択時の到達可能範囲ハイライトとターゲット表示 =================
    private fun drawRangeAndHighlights(canvas: Canvas) {
        val offsetX = getCameraX()
        val offsetY = getCameraY()

        if (gameState == GameState.PLAYER_MOVE_HIGHLIGHT) {
            paintFill.color = 0x4D2196F3.toInt()
            for (tile in highlightedTiles) {
                val screenX = tile.first - offsetX
                val screenY = tile.second - offsetY
                // Tiles are converted from map to screen cells. Those outside the viewport are not
                // drawn.
                if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
                    val r = RectF(mapLeft + screenX * cellSize, mapTop + screenY * cellSize, mapLeft + (screenX + 1) * cellSize, mapTop + (screenY + 1) * cellSize)
                    canvas.drawRect(r, paintFill)
                    paintLine.color = 0xCC1E88E5.toInt()
                    paintLine.strokeWidth = 1.5f
                    canvas.drawRect(r, paintLine)
                }
            }
        } else if (gameState == GameState.PLAYER_TARGET_SELECT) {
            // Tiles are green when the selected unit holds a STAFF and red otherwise, including
            // when no unit is selected.
            val colorSelected = if (selectedUnit?.weaponType == WeaponType.STAFF) 0x664CAF50 else 0x66F44336
            paintFill.color = colorSelected
            for (tile in targetableTiles) {
                val screenX = tile.first - offsetX
                val screenY = tile.second - offsetY
                if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
                    val r = RectF(mapLeft + screenX * cellSize, mapTop + screenY * cellSize, mapLeft + (screenX + 1) * cellSize, mapTop + (screenY + 1) * cellSize)
                    canvas.drawRect(r, paintFill)
                    paintLine.color = if (selectedUnit?.weaponType == WeaponType.STAFF) 0xFF4CAF50.toInt() else 0xFFF44336.toInt()
                    paintLine.strokeWidth = 1.5f
                    canvas.drawRect(r, paintLine)
                }
            }
        }
    }

    // ================= 画面描画：キャラクター（ユニット）兵種記号描画 =================
    private fun drawUnits(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val currentTime = System.currentTimeMillis()
        // 待機中のユニットを上下に小さく揺らす
        val amplitude = 1.2f * density
        // Period is 2π × 150 ≈ 942 ms. Every unit shares one phase, and the cursor blink in
        // drawGridCursor uses the same formula, so the two move in step.
        val wiggleY = (Math.sin(currentTime / 150.0) * amplitude).toFloat()

        val cxOff = getCameraX()
        val cyOff = getCameraY()

        for (u in units) {
            val screenX = u.mapX - cxOff
            val screenY = u.mapY - cyOff

            if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
                val left = mapLeft + screenX * cellSize
                // The wiggle is added to top, so the shadow, body, glyph, face and HP bar all move
                // together.
                val top = mapTop + screenY * cellSize + wiggleY

                val rectPadding = cellSize * 0.12f
                val uRect = RectF(left + rectPadding, top + rectPadding, left + cellSize - rectPadding, top + cellSize - rectPadding)

                paintFill.color = 0x55000000.toInt()
                canvas.drawOval(left + rectPadding, top + cellSize * 0.72f, left + cellSize - rectPadding, top + cellSize - 2f, paintFill)

                // Finished units are grey whatever their side. Otherwise blue marks allies and red
                // marks enemies.
                paintFill.color = if (u.isFinished) 0xFF475569.toInt() else if (u.isAlly) 0xFF1D4ED8.toInt() else 0xFFB91C1C.toInt()
                canvas.drawOval(uRect, paintFill)

                paintLine.color = if (u.isFinished) 0xFF94A3B8.toInt() else if (u.isAlly) 0xFF60A5FA.toInt() else 0xFFFCA5A5.toInt()
                // Exact className matches get a thicker outline.
                paintLine.strokeWidth = if (u.className == "ロード" || u.className == "将軍") 3.0f * density else 1.8f * density
                canvas.drawOval(uRect, paintLine)

                paintLine.color = 0x44FFFFFF
                paintLine.strokeWidth = 1.5f * density

                val cx = uRect.centerX()
                val cy = uRect.centerY()
                // AXE and NONE fall through to the else branch and get no glyph.
                when (u.weaponType) {
                    WeaponType.SWORD -> {
                        canvas.drawLine(cx - 3f * density, cy + 3f * density, cx + 4f * density, cy - 4f * density, paintLine)
                    }
                    WeaponType.LANCE -> {
                        canvas.drawLine(cx, cy + 5f * density, cx, cy - 5f * density, paintLine)
                    }
                    WeaponType.BOW -> {
                        // Android angles run clockwise from 3 o'clock. Starting at 45° and
                        // sweeping 180° draws the lower-left half circle.
                        canvas.drawArc(cx - 4f * density, cy - 4f * density, cx + 4f * density, cy + 4f * density, 45f, 180f, false, paintLine)
                    }
                    WeaponType.MAGIC -> {
                        canvas.drawLine(cx - 3f * density, cy, cx + 3f * density, cy, paintLine)
                        canvas.drawLine(cx, cy - 3f * density, cx, cy + 3f * density, paintLine)
                    }
                    WeaponType.STAFF -> {
                        canvas.drawCircle(cx, cy - 3f * density, 1.8f * density, paintLine)
                    }
                    else -> {}
                }

                // Drawn after the glyph, so the face sits on top. The radius is half the body
                // oval's width.
                drawCharacterFace(canvas, u, cx, cy, uRect.width() / 2f, density)

                // The bar sits 6 dp above the cell bottom, is 3.5 dp tall and 72% of the cell
                // wide, centered.
                val barY = top + cellSize - density * 6.0f
                val barW = cellSize * 0.72f
                val barH = density * 3.5f
                val barX = left + (cellSize - barW) / 2f
                paintFill.color = 0xFF000000.toInt()
                canvas.drawRect(barX, barY, barX + barW, barY + barH, paintFill)
                // The bar fill is the fraction of barW equal to hp/maxHp. The thresholds are
                // strict: 10/20 = 0.5 is yellow, not green, and 5/20 = 0.25 is red.
                val hpPct = u.hp.toFloat() / u.maxHp
                paintFill.color = if (hpPct > 0.5f) 0xFF22C55E.toInt() else if (hpPct > 0.25f) 0xFFEAB308.toInt() else 0xFFEF4444.toInt()
                canvas.drawRect(barX, barY, barX + (barW * hpPct), barY + barH, paintFill)
            }
        }
    }

    // ================= 画面描画：カーソル位置のグリッドを点滅表示 =================
    private fun drawGridCursor(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val currentTime = System.currentTimeMillis()
        // アルファ値を時間で揺らして枠線を点滅させる
        val alphaVal = (200.0 + Math.sin(currentTime / 150.0) * 55.0).toInt()
        // Alpha swings between 145 and 255 (200 ± 55) and is shifted into the top byte above the
        // RGB 0xF59E0B. Values of 128 and up set the Int sign bit, which is how opaque ARGB colors
        // are normally stored.
        paintLine.color = (alphaVal shl 24) or 0xF59E0B

        paintLine.strokeWidth = 3.0f * density

        // The cursor is held in map coordinates and shown only while it is inside the viewport.
        val screenX = cursorX - getCameraX()
        val screenY = cursorY - getCameraY()

        if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
            val left = mapLeft + screenX * cellSize
            val top = mapTop + screenY * cellSize
            canvas.drawRect(left, top, left + cellSize, top + cellSize, paintLine)
        }
    }

}
