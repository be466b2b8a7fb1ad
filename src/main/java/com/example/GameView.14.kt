package com.example

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

class GameView(context: Context) : View(context) {

    // ========================================================================
    // 【システム管理・永続化】
    // ========================================================================
    private lateinit var prefs: SharedPreferences
    private var gameState = GameState.TITLE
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

    private var cellSize = 0f
    /**
     * This decides which buttons the stage-clear screen accepts.
     */
    private var isSaveCompletedThisStage = false
    private var isSettingsMenuOpen = false
    private var lastSavedSlotIndex = 0
    private var mapLeft = 0f
    private var mapTop = 0f
    private var menuSelectedIndex = 0
    private var selectedUnit: UnitCharacter? = null
    private var settingsFastCombat = false
    private var settingsShowDangerArea = false
    private var shopSelectedIndex = 0
    private var titleBtnNewGame = RectF()
    private var titleBtnContinue = RectF()
    private var titleBtnLoadSlot = RectF()
    /**
     * Three save slots, matching the 0 until 3 loops in the touch handling.
     */
    private var slotRects = Array(3) { RectF() }
    private var slotBackRect = RectF()
    private var btnClearNextStage = RectF()
    private var btnClearBackTitle = RectF()
    private var gold = 0
    private var currentStage = 0
    private val shopItems = mutableListOf<ShopItem>()
    private var mapSize = 0
    private var viewportSize = 0
    private var settingsShowGrid = false
    private var btnSettings = RectF()
    private var btnRangeToggle = RectF()
    private var btnCloseSettings = RectF()
    private var btnToggleGrid = RectF()
    private var btnToggleFast = RectF()
    private var btnToggleDanger = RectF()
    private val units = mutableListOf<UnitCharacter>()
    private var targetableTiles: List<Pair<Int, Int>> = emptyList()
    private var menuOptions: List<String> = emptyList()
    private var cursorX = 0
    private var cursorY = 0
    private var btnUp = RectF()
    private var btnDown = RectF()
    private var btnLeft = RectF()
    private var btnRight = RectF()
    private var btnA = RectF()
    private var btnB = RectF()
    private var btnTurnEnd = RectF()
    private var currentTurn = 0
    private var isPlayerTurnState = false

    // ========================================================================
    // 【タッチイベント】全ボタンおよび画面エリアのタッチとドラッグを監視・制御
    // ========================================================================
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        try {
            // Only ACTION_DOWN is handled. Moves and ups fall through to the final return true and
            // are consumed without effect.
            if (event.action == MotionEvent.ACTION_DOWN) {
                val tx = event.x
                val ty = event.y

                // --- 設定メニュー（オーバーレイ）のタッチ処理 ---
                if (isSettingsMenuOpen) {
                    if (btnToggleGrid.contains(tx, ty)) {
                        settingsShowGrid = !settingsShowGrid
                        invalidate()
                        return true
                    }
                    if (btnToggleFast.contains(tx, ty)) {
                        settingsFastCombat = !settingsFastCombat
                        invalidate()
                        return true
                    }
                    if (btnToggleDanger.contains(tx, ty)) {
                        settingsShowDangerArea = !settingsShowDangerArea
                        invalidate()
                        return true
                    }
                    if (btnCloseSettings.contains(tx, ty)) {
                        isSettingsMenuOpen = false
                        invalidate()
                        return true
                    }
                    // メニュー外のタッチはすべて空振りにして背後の地形タッチを遮断
                    return true
                }

                // --- ストーリーダイアログ画面でのタッチ処理 ---
                if (gameState == GameState.STORY_DIALOGUE) {
                    advanceStoryDialogue()
                    return true
                }

                // --- タイトル画面のボタンタッチ処理 ---
                if (gameState == GameState.TITLE) {
                    if (titleBtnNewGame.contains(tx, ty)) {
                        isSaveCompletedThisStage = false
                        gold = 1500
                        cursorX = 2
                        cursorY = 2
                        currentTurn = 1
                        isPlayerTurnState = true
                        // The stage is set up first, then the old suspended data is replaced.
                        // Continue then resumes the new run.
                        startStageWithStory(1)
                        deleteSuspendedGame()
                        saveSuspendedGame()
                        showGameMessage("新たな王国奪還への旅が始まります...")
                        return true
                    }
                    // When no suspended game exists, this tap falls through to the catch-all below
                    // and is ignored.
                    if (titleBtnContinue.contains(tx, ty) && hasSuspendedGame()) {
                        loadSuspendedGame()
                        showGameMessage("中断データから戦略を再開します。")
                        return true
                    }
                    if (titleBtnLoadSlot.contains(tx, ty)) {
                        gameState = GameState.SLOT_SELECT_START
                        return true
                    }
                    return true
                }

                // --- スロットセレクト画面のタッチ処理 ---
                if (gameState == GameState.SLOT_SELECT_START) {
                    for (i in 0 until 3) {
                        if (slotRects[i].contains(tx, ty)) {
                            // Slot rects are indexed from 0, but preference keys and messages
                            // number slots 1 to 3.
                            val slot = i + 1
                            val active = prefs.getBoolean("slot_active_$slot", false)
                            if (active) {
                                loadGameFromSlot(slot)
                                showGameMessage("スロット $slot のセーブデータから再開！")
                            } else {
                                // An empty slot starts a new game and saves it to that slot at
                                // once. Unlike New Game, suspended data is left alone.
                                showGameMessage("このスロットにはデータがありません。新規開始します。")
                                isSaveCompletedThisStage = false
                                gold = 1500
                                cursorX = 2
                                cursorY = 2
                                currentTurn = 1
                                isPlayerTurnState = true
                                startStageWithStory(1)
                                saveGameToSlot(slot)
                            }
                            return true
                        }
                    }
                    if (slotBackRect.contains(tx, ty)) {
                        gameState = GameState.TITLE
                        return true
                    }
                    return true
                }

                // --- ステージクリア・セーブ画面のタッチ処理 ---
                if (gameState == GameState.STAGE_CLEAR_SAVE) {
                    val density = resources.displayMetrics.density
                    // Before a save, the slots and the skip button are live. After one save, only
                    // next stage and back to title respond, so each clear allows one save.
                    if (!isSaveCompletedThisStage) {
                        for (i in 0 until 3) {
                            if (slotRects[i].contains(tx, ty)) {
                                val slot = i + 1
                                saveGameToSlot(slot)
                                isSaveCompletedThisStage = true
                                lastSavedSlotIndex = slot
                                showGameMessage("スロット $slot に凱旋データを記録しました！⚔️")
                                return true
                            }
                        }
                        // The skip area is 160 dp wide and centred, from 75 dp to 37 dp above the
                        // bottom. With density 2 and width 1080 it spans x 380 to 700.
                        val skipRect = RectF(
                            (width - (160 * density)) / 2f, height - (75 * density),
                            (width + (160 * density)) / 2f, height - (37 * density)
                        )
                        if (skipRect.contains(tx, ty)) {
                            isSaveCompletedThisStage = false
                            // After stage 20 the run wraps back to stage 1.
                            val nextStage = if (currentStage < 20) currentStage + 1 else 1
                            startStageWithStory(nextStage)
                            // The selection is cleared so no unit from the previous stage stays
                            // selected.
                            selectedUnit = null
                            deleteSuspendedGame()
                            saveSuspendedGame()
                            showGameMessage("第 $currentStage 章の進軍に進みます！")
                            return true
                        }
                    } else {
                        if (btnClearNextStage.contains(tx, ty)) {
                            isSaveCompletedThisStage = false
                            val nextStage = if (currentStage < 20) currentStage + 1 else 1
                            startStageWithStory(nextStage)
                            selectedUnit = null
                            deleteSuspendedGame()
                            saveSuspendedGame()
                            showGameMessage("第 $currentStage 章の進軍に進みます！")
                            return true
                        }
                        if (btnClearBackTitle.contains(tx, ty)) {
                            gameState = GameState.TITLE
                            selectedUnit = null
                            return true
                        }
                    }
                    return true
                }

                // --- ゲームオーバー／勝利画面のタッチ処理 ---
                if (gameState == GameState.GAME_OVER || gameState == GameState.GAME_WIN) {
                    // Returning to the title drops all units. It also restores the player-turn
                    // flag so the next start accepts input.
                    units.clear()
                    isPlayerTurnState = true
                    gameState = GameState.TITLE
                    invalidate()
                    return true
                }

                // --- レベルアップ結果の確認タッチ処理 ---
                if (gameState == GameState.LEVEL_UP_SCREEN) {
                    gameState = GameState.PLAYER_SELECT
                    selectedUnit = null
                    // Closing the level-up screen checks whether every unit has acted, which may
                    // end the turn.
                    checkEndTurnAllActive()
                    return true
                }

                // --- ステータス画面のタッチ処理 ---
                if (gameState == GameState.CHARACTER_STATUS) {
                    gameState = GameState.PLAYER_SELECT
                    selectedUnit = null
                    return true
                }

                // --- 設定歯車ボタンのタッチ処理 ---
                if (btnSettings.contains(tx, ty) && gameState == GameState.PLAYER_SELECT && isPlayerTurnState) {
                    isSettingsMenuOpen = true
                    invalidate()
                    return true
                }

                // --- 攻撃範囲表示ボタンのタッチ処理 ---
                if (btnRangeToggle.contains(tx, ty) && gameState == GameState.PLAYER_SELECT && isPlayerTurnState) {
                    settingsShowDangerArea = !settingsShowDangerArea
                    invalidate()
                    return true
                }

                // --- 戦場マップ地形そのもののタッチ・タップによるカーソル直接移動＆ダブルタップ決定 ---
                if (gameState == GameState.PLAYER_SELECT || gameState == GameState.PLAYER_MOVE_HIGHLIGHT || gameState == GameState.PLAYER_TARGET_SELECT) {
                    if (isPlayerTurnState) {
                        // toInt truncates toward zero, so a tap less than one cell left of or
                        // above the map still gives 0. It lands on the first column or row.
                        val xOnMap = ((tx - mapLeft) / cellSize).toInt()
                        val yOnMap = ((ty - mapTop) / cellSize).toInt()

                        if (xOnMap >= 0 && xOnMap < viewportSize && yOnMap >= 0 && yOnMap < viewportSize) {
                            val targetX = getCameraX() + xOnMap
                            val targetY = getCameraY() + yOnMap
                            // The viewport check alone is not enough, because the camera offset
                            // can push a visible cell past the map edge.
                            if (targetX >= 0 && targetX < mapSize && targetY >= 0 && targetY < mapSize) {
                                // A tap on the tile the cursor already occupies confirms it like
                                // A. A tap on any other tile only moves the cursor.
                                if (cursorX == targetX && cursorY == targetY) {
                                    handleButtonInput(true)
                                } else {
                                    cursorX = targetX
                                    cursorY = targetY
                                }
                                return true
                            }
                        }
                    }
                }

                // --- 十字キー、決定(A)、キャンセル(B)、ターン終了の操作タッチ処理 ---
                if (btnUp.contains(tx, ty)) {
                    handleMovement(0, -1)
                    return true
                }
                if (btnDown.contains(tx, ty)) {
                    handleMovement(0, 1)
                    return true
                }
                if (btnLeft.contains(tx, ty)) {
                    handleMovement(-1, 0)
                    return true
                }
                if (btnRight.contains(tx, ty)) {
                    handleMovement(1, 0)
                    return true
                }

                if (btnA.contains(tx, ty)) {
                    handleButtonInput(true)
                    return true
                }
                if (btnB.contains(tx, ty)) {
                    handleButtonInput(false)
                    return true
                }
                // Ending the turn is only allowed from unit selection, not mid-move or
                // mid-targeting.
                if (btnTurnEnd.contains(tx, ty) && gameState == GameState.PLAYER_SELECT && isPlayerTurnState) {
                    triggerEnemyTurnMain()
                    return true
                }
            }
            // Every event is reported as handled, so the view keeps receiving the rest of each
            // gesture.
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return true
    }

    // ========================================================================
    // 【カーソル移動】状態に応じた十字キー入力の処理
    // ========================================================================
    private fun handleMovement(dx: Int, dy: Int) {
        // During the enemy turn, D-pad input is ignored entirely.
        if (!isPlayerTurnState) return

        when (gameState) {
            GameState.PLAYER_SELECT, GameState.PLAYER_MOVE_HIGHLIGHT -> {
                val nextX = cursorX + dx
                val nextY = cursorY + dy
                // Free movement stops at the map edge instead of wrapping.
                if (nextX >= 0 && nextX < mapSize && nextY >= 0 && nextY < mapSize) {
                    cursorX = nextX
                    cursorY = nextY
                }
            }
            GameState.PLAYER_TARGET_SELECT -> {
                if (targetableTiles.isNotEmpty()) {
                    val currIdx = targetableTiles.indexOf(Pair(cursorX, cursorY))
                    // indexOf returns -1 when the cursor is not on a targetable tile, so stepping
                    // starts from the first entry.
                    val safeIdx = if (currIdx == -1) 0 else currIdx
                    // Adding the list size keeps the sum non-negative before the modulo, so
                    // stepping back from the first tile wraps to the last. With 4 tiles and index
                    // 0, dy = -1 gives (0 - 1 + 4) % 4 = 3. Both axes step through the same list,
                    // so right and down both mean next.
                    val nextIdx = (safeIdx + dy + dx + targetableTiles.size) % targetableTiles.size
                    cursorX = targetableTiles[nextIdx].first
                    cursorY = targetableTiles[nextIdx].second
                }
            }
            GameState.PLAYER_ACTION_MENU -> {
                if (menuOptions.isNotEmpty()) {
                    // Only dy moves the menu selection, so left and right leave it unchanged.
                    // Wrapping works the same way as for target tiles.
                    menuSelectedIndex = (menuSelectedIndex + dy + menuOptions.size) % menuOptions.size
                }
            }
            GameState.SHOP_MENU -> {
                if (shopItems.isNotEmpty()) {
                    shopSelectedIndex = (shopSelectedIndex + dy + shopItems.size) % shopItems.size
                }
            }
            else -> {}
        }
    }

}
