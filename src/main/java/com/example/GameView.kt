package com.example

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

import java.util.Random

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameView(context: Context) : View(context) {

    // ゲームの状態定義
    enum class GameState {
        TITLE,                // タイトル画面
        SLOT_SELECT_START,    // スロット選択
        STAGE_CLEAR_SAVE,     // クリア＆記録保存画面
        PLAYER_SELECT,        // ターン開始時のユニット選択状態
        PLAYER_MOVE_HIGHLIGHT,// 移動先マス選択中
        PLAYER_ACTION_MENU,   // コマンド選択中
        PLAYER_TARGET_SELECT, // 攻撃対象または回復対象選択中
        COMBAT_ANIMATION,     // 戦闘・経験値アニメーション中
        LEVEL_UP_SCREEN,      // レベルアップ時の能力上昇画面
        SHOP_MENU,            // 商店画面
        GAME_OVER,            // 敗北画面
        GAME_WIN,             // 勝利画面
        CHARACTER_STATUS,     // ステータス画面（独立したステータス画面）
        STORY_DIALOGUE        // マップ開始前、イベント戦での会話画面
    }

    // 武器種別（表示名と表示色）
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    private val prefs = context.getSharedPreferences("regalia_saved_data", Context.MODE_PRIVATE)
    private var gameState = GameState.TITLE

    // ステージクリア記録シーン管理
    private var isSaveCompletedThisStage = false
    private var lastSavedSlotIndex: Int = 0

    // メッセージキュー
    private val messageQueue = mutableListOf<Pair<String, Boolean>>() // Pair(text, isError)

    private var gameMessageText: String? = null
    private var gameMessageColor = 0xFFD0BCFF.toInt()
    private var gameMessageTimer: Long = 0

    private var mapLeft = 0f
    private var mapTop = 0f

    // タイトル画面用タッチ領域
    private var titleBtnNewGame = RectF()
    private var titleBtnContinue = RectF()
    private var titleBtnLoadSlot = RectF()

    // スロット選択用
    private var slotRects = Array(3) { RectF() }
    private var slotBackRect = RectF()

    private var btnClearNextStage = RectF()
    private var btnClearBackTitle = RectF()

    // ゲーム進行管理フィールド
    private var gold = 1500
    private var currentStage = 1

    // レベルアップ対象ユニットと戦闘中のセッション
    private var levelUpUnit: UnitCharacter? = null
    private var currentBattle: BattleSession? = null

    // イベント会話スクリプトリスト
    private val storyDialogues = mutableListOf<DialogueLine>()
    private var currentStoryIndex = 0
    private var storyIsPreStage = true   // 戦闘前の会話か、勝利後の会話か
    private var isMidBattleDialogue = false // 戦闘中断イベント・終了後に戦闘へ復帰するか

    // 商店のアイテムリスト
    private var shopSelectedIndex = 0

    private val shopItems = listOf(
        ShopItem("てつのけん", 300, 3, WeaponType.SWORD),
        ShopItem("はがねのけん", 600, 6, WeaponType.SWORD),
        ShopItem("レイピア", 900, 5, WeaponType.SWORD),
        ShopItem("てつのやり", 350, 4, WeaponType.LANCE),
        ShopItem("はがねのやり", 700, 7, WeaponType.LANCE),
        ShopItem("てつのゆみ", 400, 3, WeaponType.BOW, maxRange = 2),
        ShopItem("はがねのゆみ", 800, 6, WeaponType.BOW, maxRange = 2),
        ShopItem("エルファイアー", 650, 5, WeaponType.MAGIC, maxRange = 2),
        ShopItem("ライブのつえ", 400, 8, WeaponType.STAFF)
    )

    // マップサイズと地形グリッド
    private var mapSize = 12
    private val gridMap = Array(32) { IntArray(32) }

    // 視界（カメラに表示するマス数）
    private var viewportSize = 12

    // 画面レイアウト
    private var cardHeight = 0f
    private var cardTop = 0f
    private var cellSize = 0f

    // 進行・選択状態
    private var isEnemyPhaseRunning = false
    private var isSettingsMenuOpen = false
    private var menuSelectedIndex = 0
    private var originalXBeforeMove = 0
    private var originalYBeforeMove = 0
    private var preMoveX = 0
    private var preMoveY = 0
    private var selectedUnit: UnitCharacter? = null

    // 設定
    private var settingsFastCombat = false
    private var settingsShowDangerArea = false
    private var settingsShowGrid = true

    private val rand = Random()
    private var job: CompletableJob = Job()
    private var scope = CoroutineScope(Dispatchers.Main + job)

    // 設定メニュー用タッチ領域
    private var btnSettings = RectF()
    private var btnRangeToggle = RectF()
    private var btnCloseSettings = RectF()
    private var btnToggleGrid = RectF()
    private var btnToggleFast = RectF()
    private var btnToggleDanger = RectF()

    // ユニット管理
    private val units = mutableListOf<UnitCharacter>()
    private val deadUnitNames = mutableSetOf<String>()
    private val recruitedUnitNames = mutableSetOf<String>()
    private val ALL_HERO_NAMES = listOf(
        "リュカ", "カイン", "マリア", "レオ", "リン", "アネット",
        "アレン", "ボルス", "シルフ", "ルナ", "セレーネ"
    )

    private var highlightedTiles: List<Pair<Int, Int>> = emptyList()
    private var targetableTiles: List<Pair<Int, Int>> = emptyList()
    private var menuOptions = mutableListOf<String>()

    private var cursorX = 2
    private var cursorY = 2

    private val levelUpRises = BooleanArray(5)

    private val paintLine = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val paintFill = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val paintText = Paint().apply {
        isAntiAlias = true
        typeface = Typeface.MONOSPACE
    }

    // 操作ボタン
    private var btnUp = RectF()
    private var btnDown = RectF()
    private var btnLeft = RectF()
    private var btnRight = RectF()
    private var btnA = RectF()
    private var btnB = RectF()
    private var btnTurnEnd = RectF()

    private var currentTurn = 1
    private var isPlayerTurnState = true

    init {
        initializeStage(1)
        // 約60fpsで再描画を続ける
        scope.launch {
            while (true) {
                invalidate()
                delay(16L)
            }
        }
    }

    /**
     * Queues through post, so messageQueue and the message fields are only changed on the UI
     * thread.
     */
    fun showGameMessage(text: String, durationMs: Long = 2300L, isError: Boolean = false) {
        post {
            messageQueue.add(Pair(text, isError))
            triggerNextMessage()
        }
    }

    /**
     * Shows queued messages one at a time, 2300 ms each. It runs both when a message is queued and
     * when the previous one expires. A call while one is still on screen returns early, so the
     * queue drains only through the delayed callback below.
     */
    private fun triggerNextMessage() {
        val now = System.currentTimeMillis()
        // 表示中のメッセージがあれば期限切れまで待つ
        if (gameMessageText != null && now < gameMessageTimer) {
            return
        }
        if (messageQueue.isNotEmpty()) {
            val (msg, isErr) = messageQueue.removeAt(0)
            gameMessageText = msg
            gameMessageColor = if (isErr) 0xFFF2B8B5.toInt() else 0xFFD0BCFF.toInt()
            gameMessageTimer = now + 2300L
            invalidate()
            // The 2350 ms delay lands 50 ms after the 2300 ms expiry, so the early-return check
            // passes when this callback pulls the next message.
            postDelayed({
                // Clears the text only if this message is still the one showing.
                if (gameMessageText == msg) {
                    gameMessageText = null
                }
                triggerNextMessage()
            }, 2350L)
        }
    }

    /**
     * Centres the view on the cursor but clamps it so it never scrolls past the map edge. For
     * example, with mapSize 20, viewportSize 12 and cursorX 15, 15 - 6 = 9 is clamped to the
     * maximum of 8. When the map is no larger than the viewport, the camera stays at 0.
     */
    private fun getCameraX(): Int {
        var cam = cursorX - viewportSize / 2
        val maxCam = (mapSize - viewportSize).coerceAtLeast(0)
        return cam.coerceIn(0, maxCam)
    }

    private fun getCameraY(): Int {
        var cam = cursorY - viewportSize / 2
        val maxCam = (mapSize - viewportSize).coerceAtLeast(0)
        return cam.coerceIn(0, maxCam)
    }

    /**
     * lastIdx is mapSize - 2, the last tile inside the wall border. Stages cycle through four
     * layouts by stageIndex % 4. With mapSize 12, stage 1 puts the castle at (2, 10). Pairs are
     * (x, y).
     */
    private fun getCastleCoordsForStage(stageIndex: Int): Pair<Int, Int> {
        val lastIdx = mapSize - 2
        return when (stageIndex % 4) {
            0 -> Pair(lastIdx, 2)
            1 -> Pair(2, lastIdx)
            2 -> Pair(lastIdx, lastIdx)
            else -> Pair(lastIdx - 2, lastIdx - 3)
        }
    }

    private fun getShopCoordsForStage(stageIndex: Int): Pair<Int, Int> {
        val lastIdx = mapSize - 2
        return when (stageIndex % 4) {
            0 -> Pair(5, lastIdx - 3)      // 商店
            1 -> Pair(lastIdx - 3, 5)      // 商店
            2 -> Pair(5, 5)                // 商店
            else -> Pair(lastIdx - 4, lastIdx - 2)   // 商店
        }
    }

    private fun generateMapForStage(stageIndex: Int) {
        // Only the mapSize x mapSize corner of the 32x32 grid is reset, so mapSize must stay at or
        // below 32.
        for (y in 0 until mapSize) {
            for (x in 0 until mapSize) {
                if (x == 0 || x == mapSize - 1 || y == 0 || y == mapSize - 1) {
                    gridMap[y][x] = 3 // 外周を壁枠に固定
                } else {
                    gridMap[y][x] = 0
                }
            }
        }

        val mainCastleCoords = getCastleCoordsForStage(stageIndex)
        val mainShopCoords = getShopCoordsForStage(stageIndex)

        // The grid is indexed [y][x], so second is the row. Castle and shop are placed before the
        // terrain loops so those loops can skip them.
        gridMap[mainCastleCoords.second][mainCastleCoords.first] = 5 // メイン拠点【砦】
        gridMap[mainShopCoords.second][mainShopCoords.first] = 4     // 商人

        // Seeding with the stage index gives a stage the same terrain every time it is generated.
        val rand = Random(stageIndex * 39712L)

        // With mapSize 12 this is 13 plus 0 to 4 forests. Later passes give 2 plus 0 to 1 forts
        // and 5 plus 0 to 3 ruins.
        val forestCount = (mapSize * mapSize / 11) + rand.nextInt(5)
        var placedForests = 0
        // Retries until the count is met. It places only on plain tiles outside the 1..5 spawn
        // square and off the castle and shop tiles. It needs at least that many free tiles to
        // finish.
        while (placedForests < forestCount) {
            val rx = 1 + rand.nextInt(mapSize - 2)
            val ry = 1 + rand.nextInt(mapSize - 2)
            val isProtectedSpawn = (rx in 1..5 && ry in 1..5)

            if (gridMap[ry][rx] == 0 && !isProtectedSpawn && !(rx == mainCastleCoords.first && ry == mainCastleCoords.second) && !(rx == mainShopCoords.first && ry == mainShopCoords.second)) {
                gridMap[ry][rx] = 1
                placedForests++
            }
        }

        val fortCount = (mapSize * mapSize / 55) + rand.nextInt(2)
        var placedForts = 0
        // Each pass takes only plain (0) tiles, so forts and ruins never overwrite forests or each
        // other.
        while (placedForts < fortCount) {
            val rx = 1 + rand.nextInt(mapSize - 2)
            val ry = 1 + rand.nextInt(mapSize - 2)
            val isProtectedSpawn = (rx in 1..5 && ry in 1..5)

            if (gridMap[ry][rx] == 0 && !isProtectedSpawn && !(rx == mainCastleCoords.first && ry == mainCastleCoords.second) && !(rx == mainShopCoords.first && ry == mainShopCoords.second)) {
                gridMap[ry][rx] = 2
                placedForts++
            }
        }

        val ruinCount = (mapSize * mapSize / 28) + rand.nextInt(4)
        var placedRuins = 0
        while (placedRuins < ruinCount) {
            val rx = 1 + rand.nextInt(mapSize - 2)
            val ry = 1 + rand.nextInt(mapSize - 2)
            val isProtectedSpawn = (rx in 1..5 && ry in 1..5)

            if (gridMap[ry][rx] == 0 && !isProtectedSpawn && !(rx == mainCastleCoords.first && ry == mainCastleCoords.second) && !(rx == mainShopCoords.first && ry == mainShopCoords.second)) {
                gridMap[ry][rx] = 3
                placedRuins++
            }
        }
    }

    /**
     * The stage is built before its dialogue is set up, and the state switches last.
     */
    private fun startStageWithStory(stageIndex: Int, isPreStage: Boolean = true) {
        initializeStage(stageIndex)
        setupStoryDialogue(stageIndex, isPreStage)
        gameState = GameState.STORY_DIALOGUE
    }

    private fun advanceStoryDialogue() {
        currentStoryIndex++
        if (currentStoryIndex >= storyDialogues.size) {
            // Mid-battle dialogue is checked first. It returns to play without resetting the turn
            // counter or awarding the stage gold.
            if (isMidBattleDialogue) {
                // 戦闘中断イベントから戦闘画面へ復帰
                isMidBattleDialogue = false
                gameState = GameState.PLAYER_SELECT
                selectedUnit = null
                checkEndTurnAllActive()
            } else {
                if (storyIsPreStage) {
                    // マップ戦闘スタートへ移行
                    gameState = GameState.PLAYER_SELECT
                    selectedUnit = null
                    isPlayerTurnState = true
                    currentTurn = 1
                    showGameMessage("【第 $currentStage 章】戦闘開始！⚔️")
                } else {
                    // Stage 20 is the last one. Finishing its post-stage dialogue goes to the win
                    // screen instead of the save screen.
                    if (currentStage >= 20) {
                        gameState = GameState.GAME_WIN
                    } else {
                        // 次の拠点制圧クリア計算
                        showGameMessage("砦を制圧しました！🎉 進行記録を綴じましょう。")
                        // The 500 gold reward is given only after post-stage dialogue of stages
                        // below 20.
                        gold += 500
                        isSaveCompletedThisStage = false
                        gameState = GameState.STAGE_CLEAR_SAVE
                        selectedUnit = null
                    }
                }
            }
        }
        invalidate()
    }
}
