package com.example

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class GameView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    enum class GameState {
        TITLE, SLOT_SELECT_START, STAGE_CLEAR_SAVE,
        PLAYER_SELECT, PLAYER_MOVE_HIGHLIGHT, PLAYER_ACTION_MENU, PLAYER_TARGET_SELECT,
        COMBAT_ANIMATION, LEVEL_UP_SCREEN,
        SHOP_MENU, GAME_OVER, GAME_WIN, CHARACTER_STATUS, STORY_DIALOGUE
    }

    private var gameState = GameState.TITLE

    // タイトル画面・セーブロード画面のボタン領域
    private lateinit var titleBtnNewGame: RectF
    private lateinit var titleBtnContinue: RectF
    private lateinit var titleBtnLoadSlot: RectF

    private var slotRects = Array(3) { RectF() }
    private lateinit var slotBackRect: RectF

    // クリア画面ボタン
    private lateinit var btnClearNextStage: RectF
    private lateinit var btnClearBackTitle: RectF

    private var gold = 0
    private var currentStage = 1
    private var mapSize = 0
    private var viewportSize = 0

    // 設定メニューの状態
    private var isSettingsMenuOpen = false
    private var settingsShowGrid = true
    private var settingsFastCombat = false
    private var settingsShowDangerArea = false

    // 設定系ボタンRect
    private lateinit var btnSettings: RectF
    private lateinit var btnRangeToggle: RectF
    private lateinit var btnCloseSettings: RectF
    private lateinit var btnToggleGrid: RectF
    private lateinit var btnToggleFast: RectF
    private lateinit var btnToggleDanger: RectF

    private var cellSize = 0f
    private var mapLeft = 0f
    private var mapTop = 0f
    private var cursorX = 0
    private var cursorY = 0

    /**
     * These three Paints are shared by every draw helper. Each helper sets the color, stroke
     * width, size and typeface it needs before drawing, because earlier calls leave them changed.
     */
    private val paintLine = Paint()
    private val paintFill = Paint()
    private val paintText = Paint()

    // 仮想コントローラーのボタン
    private lateinit var btnUp: RectF
    private lateinit var btnDown: RectF
    private lateinit var btnLeft: RectF
    private lateinit var btnRight: RectF
    private lateinit var btnA: RectF
    private lateinit var btnB: RectF
    private lateinit var btnTurnEnd: RectF

    private var currentTurn = 1
    private var isPlayerTurnState = true

    // マスや駒の詳細スペック情報枠
    private var cardHeight = 0f
    private var cardTop = 0f

    // 画面サイズ・マップ描画座標の再計算
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val den = resources.displayMetrics.density

        // マップの可変描画エリア（残りの容量は動的なステータスに充てる）
        val maxMapAreaW = w * 0.98f
        val maxMapAreaH = h * 0.58f
        val maxMapSize = minOf(maxMapAreaW, maxMapAreaH)
        // cellSize is finite only when viewportSize is positive. At zero, the float division
        // yields Infinity, so viewportSize must be set before the view is sized.
        cellSize = maxMapSize / viewportSize

        mapLeft = (w - maxMapSize) / 2f
        val standardNeededHeight = 280f * den + maxMapSize
        val unusedSpace = (h - standardNeededHeight).coerceAtLeast(0f)
        // The 113dp floor clears the 82dp status bar plus the 28dp inspector strip below it, which
        // ends at 111dp. 35% of any spare height is added to this. For example, with w=1080,
        // h=2000 and den=2, maxMapSize=1058.4, unusedSpace=381.6 and mapTop=359.56.
        mapTop = 113f * den + 0.35f * unusedSpace

        // 初期選択画面のリスト
        val btnW = w * 0.70f
        val editBtnH = 42f * den
        val listStartX = (w - btnW) / 2f
        val listStartY = h * 0.53f
        val stepY = 50f * den
        // With a 50dp step and 42dp height, the three title buttons are 8dp apart.
        titleBtnNewGame = RectF(listStartX, listStartY, listStartX + btnW, listStartY + editBtnH)
        titleBtnContinue = RectF(listStartX, listStartY + stepY, listStartX + btnW, listStartY + stepY + editBtnH)
        titleBtnLoadSlot = RectF(listStartX, listStartY + stepY * 2, listStartX + btnW, listStartY + stepY * 2 + editBtnH)

        // セーブスロットUI
        val slotBtnW = w * 0.82f
        val slotBtnH = 55f * den
        val slotBtnX = (w - slotBtnW) / 2f
        val slotBtnStartY = h * 0.28f
        val slotBtnGap = 68f * den
        // slotRects always holds three entries. With a 68dp pitch and 55dp height, the slots are
        // 13dp apart.
        for (i in 0 until 3) {
            slotRects[i] = RectF(slotBtnX, slotBtnStartY + i * slotBtnGap, slotBtnX + slotBtnW, slotBtnStartY + i * slotBtnGap + slotBtnH)
        }
        slotBackRect = RectF((w - 140f * den) / 2f, h - 80f * den, (w + 140f * den) / 2f, h - 45f * den)

        // クリア画面のボタン群
        val clearBtnW = w * 0.42f
        val clearBtnH = 38f * den
        val clearBtnY = h - 75f * den
        // The two buttons keep 6% outer margins and a 4% middle gap: 6..48% and 52..94% of the
        // width.
        btnClearNextStage = RectF(w * 0.06f, clearBtnY, w * 0.06f + clearBtnW, clearBtnY + clearBtnH)
        btnClearBackTitle = RectF(w * 0.52f, clearBtnY, w * 0.52f + clearBtnW, clearBtnY + clearBtnH)

        // プレイ中のゲームパッド
        val padCenterY = h - 85f * den
        val btnRad = 42f * den
        val padSpace = 42f * den

        // The four arrows sit padSpace away from the pad centre on one axis each. Because padSpace
        // equals btnRad, neighbouring arrows touch only at corners and the centre square stays
        // empty. With den=2, btnUp spans x 102..186.
        val dPadBaseX = 72f * den
        btnUp = RectF(dPadBaseX - btnRad/2, padCenterY - padSpace - btnRad/2, dPadBaseX + btnRad/2, padCenterY - padSpace + btnRad/2)
        btnDown = RectF(dPadBaseX - btnRad/2, padCenterY + padSpace - btnRad/2, dPadBaseX + btnRad/2, padCenterY + padSpace + btnRad/2)
        btnLeft = RectF(dPadBaseX - padSpace - btnRad/2, padCenterY - btnRad/2, dPadBaseX - padSpace + btnRad/2, padCenterY + btnRad/2)
        btnRight = RectF(dPadBaseX + padSpace - btnRad/2, padCenterY - btnRad/2, dPadBaseX + padSpace + btnRad/2, padCenterY + btnRad/2)

        val abBaseX = w - 55f * den
        btnA = RectF(abBaseX - btnRad/2, padCenterY - 12f * den - btnRad/2, abBaseX + btnRad/2, padCenterY - 12f * den + btnRad/2)
        btnB = RectF(abBaseX - 54f * den - btnRad/2, padCenterY + 14f * den - btnRad/2, abBaseX - 54f * den + btnRad/2, padCenterY + 14f * den + btnRad/2)

        // 盤面の下に 1 タイル・駒ステータスカードを設置
        cardTop = mapTop + maxMapSize + 12f * den + unusedSpace * 0.25f
        cardHeight = 78f * den

        // ターン終了と各種メニュー開閉ボタンを対称に配置
        val centerX = w / 2f
        val midBtnW = 112f * den
        val btnLeftX = centerX - midBtnW / 2f
        val btnRightX = centerX + midBtnW / 2f

        // The three stacked 112dp buttons are centred on padCenterY with 4dp gaps between them:
        // -48..-18, -14..14 and 18..48.
        btnTurnEnd = RectF(btnLeftX, padCenterY - 48f * den, btnRightX, padCenterY - 18f * den)
        btnRangeToggle = RectF(btnLeftX, padCenterY - 14f * den, btnRightX, padCenterY + 14f * den)
        btnSettings = RectF(btnLeftX, padCenterY + 18f * den, btnRightX, padCenterY + 48f * den)

        // 設定メニューの矩形
        val sW = w * 0.80f
        val sH = 220f * den
        val sX = (w - sW) / 2f
        val sY = h * 0.25f
        // Each toggle row is 35dp tall with an 8dp gap. The close button ends 12dp above the 220dp
        // panel bottom, which matches sH in drawSettingsMenu.
        btnToggleGrid = RectF(sX + 16f * den, sY + 55f * den, sX + sW - 16f * den, sY + 90f * den)
        btnToggleFast = RectF(sX + 16f * den, sY + 98f * den, sX + sW - 16f * den, sY + 133f * den)
        btnToggleDanger = RectF(sX + 16f * den, sY + 141f * den, sX + sW - 16f * den, sY + 176f * den)
        btnCloseSettings = RectF(sX + sW / 2 - 40f * den, sY + sH - 36f * den, sX + sW / 2 + 40f * den, sY + sH - 12f * den)
    }

    private var job: CompletableJob = Job()
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A cancelled Job cannot start new children, so after a detach and reattach a fresh Job
        // and scope are built. Coroutines launched on the old scope stay cancelled.
        if (job.isCancelled) {
            job = Job()
            scope = CoroutineScope(Dispatchers.Main + job)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops every coroutine launched on scope once the view leaves the window.
        job.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        // Any Throwable thrown while drawing is printed and ends the frame early. This includes a
        // lateinit RectF read before onSizeChanged has run. Anything drawn after the throwing call
        // is skipped for that frame.
        try {
            super.onDraw(canvas)
            // 単色の背景でスッキリ表示
            canvas.drawColor(0xFF1C1B1F.toInt())

            // This is true only for PLAYER_SELECT, the PLAYER_* states, COMBAT_ANIMATION and
            // LEVEL_UP_SCREEN. Only these get the status bar, highlights and cursor.
            val isGridVisible = gameState != GameState.TITLE && gameState != GameState.SLOT_SELECT_START &&
                               gameState != GameState.STAGE_CLEAR_SAVE && gameState != GameState.GAME_OVER &&
                               gameState != GameState.GAME_WIN && gameState != GameState.CHARACTER_STATUS &&
                               gameState != GameState.SHOP_MENU && gameState != GameState.STORY_DIALOGUE

            if (isGridVisible) {
                drawStatusBar(canvas)
                drawGridMap(canvas)
                drawRangeAndHighlights(canvas)
                drawUnits(canvas)
                drawGridCursor(canvas)
            } else if (gameState == GameState.STORY_DIALOGUE || gameState == GameState.SHOP_MENU ||
                       gameState == GameState.CHARACTER_STATUS || gameState == GameState.STAGE_CLEAR_SAVE) {
                drawGridMap(canvas)
                drawUnits(canvas)
            }

            when (gameState) {
                GameState.TITLE -> drawTitleScreen(canvas)
                GameState.SLOT_SELECT_START -> drawSlotSelectStartScreen(canvas)
                GameState.STAGE_CLEAR_SAVE -> drawStageClearSaveScreen(canvas)
                GameState.PLAYER_ACTION_MENU -> drawActionMenu(canvas)
                GameState.COMBAT_ANIMATION -> drawCombatOverlay(canvas)
                GameState.LEVEL_UP_SCREEN -> drawLevelUpScreen(canvas)
                GameState.SHOP_MENU -> drawShopMenu(canvas)
                GameState.GAME_OVER -> drawGameOverScreen(canvas)
                GameState.GAME_WIN -> drawGameWinScreen(canvas)
                GameState.CHARACTER_STATUS -> drawCharacterStatusScreen(canvas)
                GameState.STORY_DIALOGUE -> drawStoryDialogueScreen(canvas)
                else -> {}
            }

            // STAGE_CLEAR_SAVE draws the board but gets no pad. COMBAT_ANIMATION and
            // LEVEL_UP_SCREEN hide the pad even though the grid is shown.
            val showControls = (isGridVisible || gameState == GameState.STORY_DIALOGUE || gameState == GameState.SHOP_MENU || gameState == GameState.CHARACTER_STATUS)
            if (showControls && gameState != GameState.COMBAT_ANIMATION && gameState != GameState.LEVEL_UP_SCREEN) {
                drawVirtualController(canvas)
            }

            // ポップアップメッセージ枠
            drawGameMessageOverlay(canvas)

            // 設定メニューの描画
            if (isSettingsMenuOpen) {
                drawSettingsMenu(canvas)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun drawSettingsMenu(canvas: Canvas) {
        val den = resources.displayMetrics.density
        val w = width.toFloat()
        val h = height.toFloat()
        paintFill.color = 0xAA121116.toInt()
        canvas.drawRect(0f, 0f, w, h, paintFill)

        val sW = w * 0.82f
        val sH = 220f * den
        val sX = (w - sW) / 2f
        val sY = h * 0.25f
        val sRect = RectF(sX, sY, sX + sW, sY + sH)
        paintFill.color = 0xFF211F24.toInt() // ビンテージなウィンドウ背景
        canvas.drawRoundRect(sRect, 12f * den, 12f * den, paintFill)
        paintLine.color = 0xFFD0BCFF.toInt()  // 縁取り
        paintLine.strokeWidth = 2f * den
        canvas.drawRoundRect(sRect, 12f * den, 12f * den, paintLine)

        // Title
        paintText.textSize = 14f * den
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paintText.color = 0xFFD0BCFF.toInt()
        val tTitle = "戦術設定 (OPTIONS)"
        canvas.drawText(tTitle, sRect.centerX() - paintText.measureText(tTitle)/2f, sY + 28f * den, paintText)

        // 各項目のトグルボタンを表示
        drawSettingRowButton(canvas, den, btnToggleGrid, "グリッド線の表示:", settingsShowGrid)
        drawSettingRowButton(canvas, den, btnToggleFast, "戦闘スピード倍速:", settingsFastCombat)
        drawSettingRowButton(canvas, den, btnToggleDanger, "敵攻撃範囲の一括表示:", settingsShowDangerArea)

        // 閉じるボタン
        paintFill.color = 0xFFE8DEF8.toInt()
        canvas.drawRoundRect(btnCloseSettings, 8f * den, 8f * den, paintFill)
        paintText.textSize = 10f * den
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paintText.color = 0xFF1D192B.toInt()
        val tRev = "閉じる"
        canvas.drawText(tRev, btnCloseSettings.centerX() - paintText.measureText(tRev)/2f, btnCloseSettings.centerY() + 3.5f * den, paintText)
    }

    /**
     * When active is true, the fill, border and text colours all switch together, and the ON/OFF
     * value is drawn 25dp in from the right edge.
     */
    private fun drawSettingRowButton(canvas: Canvas, den: Float, rect: RectF, label: String, active: Boolean) {
        paintFill.color = if (active) 0xFF4F378B.toInt() else 0xFF313033.toInt()
        canvas.drawRoundRect(rect, 8f * den, 8f * den, paintFill)
        paintLine.color = if (active) 0xFFD0BCFF.toInt() else 0xFF49454F.toInt()
        paintLine.strokeWidth = 1f * den
        canvas.drawRoundRect(rect, 8f * den, 8f * den, paintLine)
        paintText.textSize = 10.5f * den
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paintText.color = if (active) 0xFFEADDFF.toInt() else 0xFFCAC4D0.toInt()
        canvas.drawText(label, rect.left + 15f * den, rect.centerY() + 4f * den, paintText)
        val valueText = if (active) "ON" else "OFF"
        canvas.drawText(valueText, rect.right - 25f * den, rect.centerY() + 4f * den, paintText)
    }

    // ステータスバーとカーソル位置の地形・ユニット情報の描画
    private fun drawStatusBar(canvas: Canvas) {
        val den = resources.displayMetrics.density

        // 背景は単色のフルバンド
        paintFill.color = 0xFF1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), 82f * den, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1f * den
        canvas.drawLine(0f, 82f * den, width.toFloat(), 82f * den, paintLine)

        // フェイズ・エレメント
        paintText.textSize = 12f * den
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paintText.color = if (isPlayerTurnState) 0xFFD0BCFF.toInt() else 0xFFFCA5A5.toInt()
        val phaseLabel = if (isPlayerTurnState) "PLAYER PHASE" else "ENEMY PHASE"
        canvas.drawText(phaseLabel, 12f * den, 22f * den, paintText)

        // ゲームタイトル宣言（シックな格式高い書体）
        paintText.textSize = 21f * den
        paintText.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        paintText.color = 0xFFE6E1E5.toInt()
        canvas.drawText("Regalia of Astel", 12f * den, 50f * den, paintText)

        // ターン、進捗、所持金数値を、邪魔にならないように控えめに表示
        val rightX = width - 12f * den
        val btnW = 80f * den
        val btnH = 30f * den
        val bRect = RectF(rightX - btnW, 16f * den, rightX, 16f * den + btnH)

        paintFill.color = 0xFF49454F.toInt()
        canvas.drawRoundRect(bRect, 15f * den, 15f * den, paintFill)
        paintText.textSize = 12.5f * den
        paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paintText.color = 0xFFE6E1E5.toInt()
        val tStr = "Turn 0" + currentTurn
        val tW = paintText.measureText(tStr)
        // drawText takes a baseline, so the small +4dp offset roughly centres the text vertically
        // in the pill.
        canvas.drawText(tStr, bRect.centerX() - tW/2f, bRect.centerY() + 4f * den, paintText)

        // 併置配置（達成ステージ +  所持金）
        val stageRel = "Stage ${currentStage}/20"
        paintText.textSize = 12f * den
        paintText.color = 0xFFD0BCFF.toInt()
        val sgW = paintText.measureText(stageRel)
        // Stage and gold are right-aligned 14dp left of the turn pill, measured with the same text
        // size used to draw them.
        canvas.drawText(stageRel, bRect.left - sgW - 14f * den, 26f * den, paintText)

        val goldStr = "所持金: ${gold}G"
        paintText.textSize = 12f * den
        paintText.color = 0xFFFFF176.toInt()
        val gdW = paintText.measureText(goldStr)
        canvas.drawText(goldStr, bRect.left - gdW - 14f * den, 46f * den, paintText)

        paintText.textSize = 11.5f * den
        paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        paintText.color = 0xFFEF4444.toInt()
        val objText = "【勝利条件】 敵城門の制圧"
        canvas.drawText(objText, 12f * den, 74f * den, paintText)

        // 直下のインスペクターも、地形とユニットの状態だけをコンパクトに表示
        if (cursorX in 0 until mapSize && cursorY in 0 until mapSize) {
            val tgtTerr = getTerrainAt(cursorX, cursorY)
            val tgtUnit = getUnitAt(cursorX, cursorY)
            paintFill.color = 0xFF2B2930.toInt()
            canvas.drawRect(0f, 83f * den, width.toFloat(), 83f * den + 28f * den, paintFill)
            paintLine.color = 0xFF49454F.toInt()
            paintLine.strokeWidth = 0.5f * den
            canvas.drawLine(0f, 83f * den + 28f * den, width.toFloat(), 83f * den + 28f * den, paintLine)

            paintText.color = 0xFFD0BCFF.toInt()
            paintText.textSize = 13.5f * den
            paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            var inspector = "地形: ${tgtTerr.displayName} (防+${tgtTerr.defenseBonus} 避+${tgtTerr.avoidBonus}%)"
            if (tgtUnit != null) {
                val campN = if (tgtUnit.isAlly) "味方" else "敵"
                val pDesc = if (tgtUnit.canBePersuaded) "(説得可能)" else ""
                inspector += " | $campN$pDesc: ${tgtUnit.name} (${tgtUnit.className}) Lv:${tgtUnit.level} HP:${tgtUnit.hp}/${tgtUnit.maxHp}"
            }
            canvas.drawText(inspector, 12f * den, 83f * den + 18.5f * den, paintText)
        }
    }

}
