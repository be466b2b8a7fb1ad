/*
 * Runs a turn-based grid tactics game inside one custom View that both draws every screen and
 * handles every touch. The gameState value decides which draw routine onDraw calls and which
 * branch of onTouchEvent, handleButtonInput and cancelCurrentSelectionAction reacts, so a screen
 * change is simply an assignment picked up by the redraw coroutine started in init. Stage setup
 * fills the shared gridMap and units list, which movement search, BattleSession,
 * startBattleSimulation and the enemy phase in triggerEnemyTurnMain then read and change in place.
 * Progress goes to SharedPreferences in two forms: three numbered slots written from the
 * stage-clear screen, and one suspend record written at a new game, when a cleared stage moves on,
 * and whenever an enemy phase hands control back. Combat and the enemy phase run as coroutines on
 * the main dispatcher, paced by delays that the fast-combat setting shortens.
 */
package com.example

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns all game state as fields and is built with an optional AttributeSet so it can be inflated
 * from a layout. Construction runs initializeStage(1) before the view has a size, so only the map
 * and units are ready then; every pixel layout value and touch rectangle is filled in later by
 * onSizeChanged.
 */
class GameView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    // ゲームの状態定義
    enum class GameState {
        /**
         * onDraw groups these values: TITLE, SLOT_SELECT_START, GAME_OVER and GAME_WIN draw no
         * map; STORY_DIALOGUE, SHOP_MENU, CHARACTER_STATUS and STAGE_CLEAR_SAVE draw the map and
         * units under their own panel; the player-command states, COMBAT_ANIMATION and
         * LEVEL_UP_SCREEN draw the full battle view with status bar, highlights and cursor.
         */
        TITLE,                // タイトル画面
        SLOT_SELECT_START,    // スロット選択
        STAGE_CLEAR_SAVE,     // クリア＆記録保存画面
        /**
         * Also the only state in which the turn-end, range-toggle and settings buttons react to
         * touch, and in which B on a unit opens its status screen.
         */
        PLAYER_SELECT,        // ターン開始時のユニット選択状態
        PLAYER_MOVE_HIGHLIGHT,// 移動先マス選択中
        PLAYER_ACTION_MENU,   // コマンド選択中
        PLAYER_TARGET_SELECT, // 攻撃対象または回復対象選択中
        /**
         * The enemy phase polls for this state and LEVEL_UP_SCREEN to end before it moves its next
         * unit, so every path out of a fight must set some other state.
         */
        COMBAT_ANIMATION,     // 戦闘・経験値アニメーション中
        LEVEL_UP_SCREEN,      // レベルアップ時の能力上昇画面
        SHOP_MENU,            // 商店画面
        GAME_OVER,            // 敗北画面
        GAME_WIN,             // 勝利画面
        CHARACTER_STATUS,     // ステータス画面（独立したステータス画面）
        STORY_DIALOGUE        // マップ開始前、イベント戦での会話画面
    }

    // 武器種別（表示名と表示色）
    /**
     * Constant names are what the save code stores, so renaming one makes
     * older saves fall back to the unit's current type on load.
     * Colors are ARGB literals with full alpha. They exceed Int's signed range, so toInt() keeps
     * the bit pattern and yields a negative Int.
     */
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        /**
         * No unit template or shop item in this class uses AXE; it takes part only in the pairings
         * checked by getTriangleBonus.
         */
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        /**
         * consumeWeaponDurability switches a unit to NONE when durability reaches 0; after that no
         * further uses are counted, the status screen drops the durability suffix, and the suspend
         * loader also falls back to NONE for a type name it cannot parse.
         */
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    /**
     * One preferences file holds both kinds of persistence: the three save slots under keys
     * starting with slot_, and the single mid-battle record under keys starting with suspend_.
     */
    private val prefs = context.getSharedPreferences("regalia_saved_data", Context.MODE_PRIVATE)
    /**
     * Central switch for drawing and input. It is assigned directly wherever a screen changes,
     * with no transition hooks, so any code that leaves a state must also reset the related fields
     * such as selectedUnit itself.
     */
    private var gameState = GameState.TITLE

    // ステージクリア記録シーン管理
    private var isSaveCompletedThisStage = false
    /**
     * 1-based slot number (1..3) of the last save made on the stage-clear screen; 0 means none
     * yet. It is only read while isSaveCompletedThisStage is true, to highlight that slot.
     */
    private var lastSavedSlotIndex: Int = 0

    // メッセージキュー
    private val messageQueue = mutableListOf<Pair<String, Boolean>>() // Pair(text, isError)

    /**
     * Banner text currently on screen, or null. triggerNextMessage sets it together with its
     * expiry, and drawGameMessageOverlay stops drawing it once gameMessageTimer has passed, even
     * before the delayed clear actually sets it back to null.
     */
    private var gameMessageText: String? = null
    private var gameMessageColor = 0xFFD0BCFF.toInt()
    /**
     * Expiry as wall-clock milliseconds from System.currentTimeMillis, compared against the same
     * clock in triggerNextMessage and drawGameMessageOverlay.
     */
    private var gameMessageTimer: Long = 0

    /**
     * Pixel origin of the visible map viewport. onSizeChanged sets it from the view size;
     * initializeStage also sets it when the view already has a size, and every tile-to-screen
     * conversion adds it.
     */
    private var mapLeft = 0f
    private var mapTop = 0f

    // タイトル画面用タッチ領域
    private var titleBtnNewGame = RectF()
    /**
     * All touch rectangles start as empty RectF and only get real bounds in onSizeChanged, so a
     * tap that arrives before the first layout matches none of them.
     */
    private var titleBtnContinue = RectF()
    private var titleBtnLoadSlot = RectF()

    // スロット選択用
    private var slotRects = Array(3) { RectF() }
    private var slotBackRect = RectF()

    /**
     * These two are shown and hit-tested only after a slot has been saved on the clear screen;
     * before saving, a separate skip button is computed inline with the same formula in both
     * drawStageClearSaveScreen and onTouchEvent.
     */
    private var btnClearNextStage = RectF()
    private var btnClearBackTitle = RectF()

    // ゲーム進行管理フィールド
    private var gold = 1500
    /**
     * 1-based chapter number, 1..20. It picks map size, the boss, the persuadable recruit and the
     * flat stat bonus given to every enemy, and it is what the suspend record and slots store.
     */
    private var currentStage = 1

    // レベルアップ対象ユニットと戦闘中のセッション
    private var levelUpUnit: UnitCharacter? = null
    /**
     * Set by startBattleSimulation and left in place after the fight ends; drawCombatOverlay and
     * triggerShake read whichever session was created last.
     */
    private var currentBattle: BattleSession? = null

    // イベント会話スクリプトリスト
    private val storyDialogues = mutableListOf<DialogueLine>()
    /**
     * Index into storyDialogues of the line being shown; advanceStoryDialogue steps it and decides
     * what happens once it passes the end.
     */
    private var currentStoryIndex = 0
    private var storyIsPreStage = true   // 戦闘前の会話か、勝利後の会話か
    private var isMidBattleDialogue = false // 戦闘中断イベント・終了後に戦闘へ復帰するか

    // 商店のアイテムリスト
    private var shopSelectedIndex = 0

    /**
     * List order is the on-screen order and the index space of shopSelectedIndex. statsBonus is
     * added to the buyer's str, or magic for staves, at purchase; range is read only for MAGIC
     * items, since the purchase code sets the range of every other type itself.
     */
    private val shopItems = listOf(
        ShopItem("てつのけん", 300, 3, WeaponType.SWORD),
        ShopItem("はがねのけん", 600, 6, WeaponType.SWORD),
        ShopItem("レイピア", 900, 5, WeaponType.SWORD),
        ShopItem("てつのやり", 350, 4, WeaponType.LANCE),
        ShopItem("はがねのやり", 700, 7, WeaponType.LANCE),
        ShopItem("てつのゆみ", 400, 3, WeaponType.BOW, range = 2),
        ShopItem("はがねのゆみ", 800, 6, WeaponType.BOW, range = 2),
        ShopItem("エルファイアー", 650, 5, WeaponType.MAGIC, range = 2),
        ShopItem("ライブのつえ", 400, 8, WeaponType.STAFF)
    )

    // マップサイズと地形グリッド
    private var mapSize = 12
    /**
     * Fixed 32x32 backing store indexed [y][x]; only the top-left mapSize square is used, so
     * mapSize must stay at most 32 (stages here go up to 22). Cell codes are 0 plains, 1 forest, 2
     * fort, 3 wall, 4 shop and 5 castle, as getTerrainAt decodes them.
     */
    private val gridMap = Array(32) { IntArray(32) }

    // 視界（カメラに表示するマス数）
    private var viewportSize = 12

    // 画面レイアウト
    private var cardHeight = 0f
    private var cardTop = 0f
    /**
     * Pixel size of one tile: the smaller of 98% of the width and 58% of the height, divided by
     * viewportSize. Example: a 1080x2000 px view with an 11-tile viewport gives min(1058.4, 1160)
     * / 11 ≈ 96.2 px per tile.
     */
    private var cellSize = 0f

    // 進行・選択状態
    private var isEnemyPhaseRunning = false
    private var isSettingsMenuOpen = false
    private var menuSelectedIndex = 0
    /**
     * Tile the selected unit stood on before it moved; B in the action menu puts the unit and the
     * cursor back here.
     */
    private var originalXBeforeMove = 0
    private var originalYBeforeMove = 0
    /**
     * Tile the unit moved onto; the action menu position and the talk, heal and attack range
     * checks are all measured from this tile, not from where the unit started.
     */
    private var preMoveX = 0
    private var preMoveY = 0
    /**
     * Unit being commanded, or in CHARACTER_STATUS the unit being inspected, which may be an
     * enemy. attackerFinishedActionUpdate marks this unit finished after a fight, so clearing it
     * early changes which unit ends its action.
     */
    private var selectedUnit: UnitCharacter? = null

    // 設定
    private var settingsFastCombat = false
    /**
     * Toggled both by a row in the settings panel and by the middle range button; drawGridMap
     * tints tiles from it and drawVirtualController colours the range button from it.
     */
    private var settingsShowDangerArea = false
    private var settingsShowGrid = true

    /**
     * Unseeded, so hit rolls, level-up gains and shake offsets differ from run to run; map
     * generation uses its own seeded Random instead of this one.
     */
    private val rand = Random()
    /**
     * Cancelled in onDetachedFromWindow, which stops the redraw loop and any running fight or
     * enemy phase; onAttachedToWindow then creates a fresh job and scope for later launches.
     */
    private var job: CompletableJob = Job()
    /**
     * Main dispatcher means every coroutine body changes view state on the UI thread, the same
     * thread as onDraw and onTouchEvent, so fields are shared without locking.
     */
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
    /**
     * Names of heroes who fell. initializeStage leaves them out when it rebuilds the roster, and a
     * slot save or the suspend record stores the set; it is emptied when stage 1 is set up and
     * replaced whenever a save is loaded.
     */
    private val deadUnitNames = mutableSetOf<String>()
    /**
     * Names of allies gained by persuasion or carried from a previous stage; initializeStage
     * re-adds each of them from allyTemplates before the carried stats are copied over.
     */
    private val recruitedUnitNames = mutableSetOf<String>()
    /**
     * Heroes whose progress persists across stages and into save slots. The first five begin in
     * the army; the remaining six match the entries of allyTemplates in initializeStage.
     */
    private val ALL_HERO_NAMES = listOf(
        "リュカ", "カイン", "マリア", "レオ", "リン", "アネット",
        "アレン", "ボルス", "シルフ", "ルナ", "セレーネ"
    )

    /**
     * Tiles returned by getMoveRangeTiles for the selected unit; drawRangeAndHighlights shades
     * them and a move is accepted only onto one of them.
     */
    private var highlightedTiles: List<Pair<Int, Int>> = emptyList()
    /**
     * Positions of valid attack or heal targets. The D-pad cycles the cursor through this list
     * during target selection, and A acts only when the cursor is on a listed tile.
     */
    private var targetableTiles: List<Pair<Int, Int>> = emptyList()
    private var menuOptions = mutableListOf<String>()

    /**
     * Map tile under the cursor. getCameraX and getCameraY centre the viewport on it, so moving
     * the cursor also scrolls the map.
     */
    private var cursorX = 2
    private var cursorY = 2

    /**
     * Which of the five stats rose on the latest level-up, in the order HP, str or magic, skill,
     * speed, def; drawLevelUpScreen reads it to rebuild the before and after columns.
     */
    private val levelUpRises = BooleanArray(5)

    /**
     * The three shared Paint objects are reconfigured by every draw routine, so each routine has
     * to set colour, stroke, size and typeface itself rather than rely on what an earlier routine
     * left behind.
     */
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
    /**
     * False during the enemy phase. handleMovement, handleButtonInput and map taps return early
     * while it is false, which is what blocks player commands while enemies move.
     */
    private var isPlayerTurnState = true

    /**
     * Runs before the view has a size, so initializeStage only builds the map and units here;
     * cellSize, mapLeft and mapTop come from onSizeChanged.
     */
    init {
        initializeStage(1)
        // 約60fpsで再描画を続ける
        scope.launch {
            // Runs until the job is cancelled, which the suspended delay notices; at 16 ms per
            // pass this asks for about 60 frames a second whatever state is shown.
            while (true) {
                invalidate()
                delay(16L)
            }
        }
    }

    /**
     * Posts to the UI thread so coroutines and touch handlers can call it the same way; the text
     * joins the end of a FIFO queue, and how long it shows comes from the fixed timing in
     * triggerNextMessage.
     */
    fun showGameMessage(text: String, durationMs: Long = 2300L, isError: Boolean = false) {
        post {
            messageQueue.add(Pair(text, isError))
            triggerNextMessage()
        }
    }

    /**
     * Shows at most one queued message per call. Each shown message schedules another call 2350 ms
     * later, 50 ms past its 2300 ms expiry, so the early-return guard then passes and the next
     * message follows. Example: three calls at t=0 show their texts at about t=0, 2350 and 4700
     * ms.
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
            postDelayed({
                // The text comparison lets a callback from an older message leave a newer one in
                // place, unless both messages carry the same text.
                if (gameMessageText == msg) {
                    gameMessageText = null
                }
                triggerNextMessage()
            }, 2350L)
        }
    }

    /**
     * Centres the viewport on the cursor, then clamps so it never shows past the map edge.
     * Example: map 22, viewport 11, cursorX 20 gives 20 − 5 = 15, clamped to 11; on stage 1 the
     * map and viewport are both 12, so the maximum is 0 and the camera stays put.
     */
    private fun getCameraX(): Int {
        var cam = cursorX - viewportSize / 2
        // coerceAtLeast keeps the upper bound at 0 or more; coerceIn would throw if the maximum
        // were below the minimum when a map is smaller than the viewport.
        val maxCam = (mapSize - viewportSize).coerceAtLeast(0)
        return cam.coerceIn(0, maxCam)
    }

    /**
     * Same centring and clamping as getCameraX, for rows.
     */
    private fun getCameraY(): Int {
        var cam = cursorY - viewportSize / 2
        val maxCam = (mapSize - viewportSize).coerceAtLeast(0)
        return cam.coerceIn(0, maxCam)
    }

    /**
     * Rotates the castle through four placements by stageIndex mod 4, measured from lastIdx, the
     * last cell inside the wall ring. Example: stage 2 on a 15x15 map has lastIdx 13 and lands on
     * case 2, so the castle is at (13,13).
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

    /**
     * Same stageIndex mod 4 rotation as the castle, so each stage has a fixed shop tile. Example:
     * stage 2 uses case 2 and puts the shop at (5,5) whatever the map size.
     */
    private fun getShopCoordsForStage(stageIndex: Int): Pair<Int, Int> {
        val lastIdx = mapSize - 2
        return when (stageIndex % 4) {
            0 -> Pair(5, lastIdx - 3)      // 商店
            1 -> Pair(lastIdx - 3, 5)      // 商店
            2 -> Pair(5, 5)                // 商店
            else -> Pair(lastIdx - 4, lastIdx - 2)   // 商店
        }
    }

    /**
     * Deterministic per stage: the Random below is seeded from stageIndex, so the same stage
     * always yields the same layout, which lets loadSuspendedGame regenerate terrain instead of
     * storing it. mapSize must already hold the stage's size when this runs.
     */
    private fun generateMapForStage(stageIndex: Int) {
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

        // Castle and shop are placed before the random features, and each placement loop writes
        // only onto plains away from these two tiles, so they cannot be covered.
        gridMap[mainCastleCoords.second][mainCastleCoords.first] = 5 // メイン拠点【砦】
        gridMap[mainShopCoords.second][mainShopCoords.first] = 4     // 商人

        // A local seeded Random that shadows the field, so the layout neither uses nor disturbs
        // combat rolls. Example: stage 2 seeds with 2 × 39712 = 79424.
        val rand = Random(stageIndex * 39712L)

        // About one forest per 11 cells plus 0..4 extra. Example: a 12x12 map gives 144 / 11 = 13
        // plus 0..4, so 13 to 17 forests.
        val forestCount = (mapSize * mapSize / 11) + rand.nextInt(5)
        var placedForests = 0
        // Retries random interior cells until the count is met; a cell is accepted only while
        // still plains, outside the 5x5 starting block at x and y 1..5, and not the castle or
        // shop. The loop needs enough free cells: on 12x12 at most 17 + 3 + 8 = 28 of the 73
        // eligible cells are ever requested.
        while (placedForests < forestCount) {
            val rx = 1 + rand.nextInt(mapSize - 2)
            val ry = 1 + rand.nextInt(mapSize - 2)
            val isProtectedSpawn = (rx in 1..5 && ry in 1..5)

            if (gridMap[ry][rx] == 0 && !isProtectedSpawn && !(rx == mainCastleCoords.first && ry == mainCastleCoords.second) && !(rx == mainShopCoords.first && ry == mainShopCoords.second)) {
                gridMap[ry][rx] = 1
                placedForests++
            }
        }

        // About one fort per 55 cells plus 0 or 1: a 12x12 map gets 2 or 3, a 22x22 map 8 or 9.
        val fortCount = (mapSize * mapSize / 55) + rand.nextInt(2)
        var placedForts = 0
        while (placedForts < fortCount) {
            val rx = 1 + rand.nextInt(mapSize - 2)
            val ry = 1 + rand.nextInt(mapSize - 2)
            val isProtectedSpawn = (rx in 1..5 && ry in 1..5)

            if (gridMap[ry][rx] == 0 && !isProtectedSpawn && !(rx == mainCastleCoords.first && ry == mainCastleCoords.second) && !(rx == mainShopCoords.first && ry == mainShopCoords.second)) {
                gridMap[ry][rx] = 2
                placedForts++
            }
        }

        // Ruins reuse wall code 3, so they block movement and placement exactly like the border; a
        // 12x12 map gets 5 to 8 of them.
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
     * Order matters: initializeStage must run first because setupStoryDialogue looks up the boss
     * for the stage, and gameState is set last so the pre-battle talk is on screen before any
     * input is handled. Callers here use the default isPreStage of true.
     */
    private fun startStageWithStory(stageIndex: Int, isPreStage: Boolean = true) {
        initializeStage(stageIndex)
        setupStoryDialogue(stageIndex, isPreStage)
        gameState = GameState.STORY_DIALOGUE
    }

    /**
     * Called for any tap while in STORY_DIALOGUE. Steps to the next line; past the last line it
     * first checks isMidBattleDialogue (return to the fight after a talk), then storyIsPreStage
     * (begin turn 1, or handle the stage clear).
     */
    private fun advanceStoryDialogue() {
        currentStoryIndex++
        if (currentStoryIndex >= storyDialogues.size) {
            if (isMidBattleDialogue) {
                // 戦闘中断イベントから戦闘画面へ復帰
                isMidBattleDialogue = false
                gameState = GameState.PLAYER_SELECT
                selectedUnit = null
                // Hands over to the enemy phase if no ally remains unacted after returning from
                // the talk.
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
                    // Stage 20 is the last: clearing it goes to the victory screen instead of the
                    // reward and save screen.
                    if (currentStage >= 20) {
                        gameState = GameState.GAME_WIN
                    } else {
                        // 次の拠点制圧クリア計算
                        showGameMessage("砦を制圧しました！🎉 進行記録を綴じましょう。")
                        // The clear reward is granted here, before the save screen opens, so a
                        // slot save made there already stores the new gold total.
                        gold += 500
                        // Reset so the clear screen always opens in its choose-a-slot mode.
                        isSaveCompletedThisStage = false
                        gameState = GameState.STAGE_CLEAR_SAVE
                        selectedUnit = null
                    }
                }
            }
        }
        invalidate()
    }

    /**
     * 章の会話を用意する。戦闘前はリュカとその章のボス、制圧後は同盟軍の報告。
     */
    private fun setupStoryDialogue(stageIndex: Int, isPreStage: Boolean) {
        storyDialogues.clear()
        currentStoryIndex = 0
        storyIsPreStage = isPreStage
        isMidBattleDialogue = false
        if (isPreStage) {
            // The boss name comes from the same table initializeStage uses, so the speaker matches
            // the boss actually placed on the castle tile.
            val bossName = getBossDetailsForStage(stageIndex).first
            storyDialogues.add(DialogueLine("リュカ", "この城門の先に王都への道がある。\n皆、レガリアの名のもとに進むぞ！", true, "リュカ"))
            storyDialogues.add(DialogueLine(bossName, "亡国の王子か。帝国に刃向かう愚かさ、\nこの $bossName が教えてやろう！", false, bossName))
        } else {
            storyDialogues.add(DialogueLine("同盟軍兵士", "王子、城門を制圧しました！\n帝国軍は退いていきます！", true, "同盟軍兵士"))
            storyDialogues.add(DialogueLine("リュカ", "皆、よく戦ってくれた。\n王都はまだ遠い。次の地へ進もう。", true, "リュカ"))
        }
    }

    /**
     * Returns (name, class name, weapon type). Stages outside 1..19, including stage 20, fall to
     * the else entry. The class name also drives canEquipWeapon and the thicker token outline that
     * drawUnits gives to 将軍.
     */
    private fun getBossDetailsForStage(stage: Int): Triple<String, String, WeaponType> {
        return when (stage) {
            1 -> Triple("将軍ヴァルク", "将軍", WeaponType.LANCE)
            2 -> Triple("中隊長ゼーレ", "ソルジャー", WeaponType.SWORD)
            3 -> Triple("騎士ゼクス", "ソシアルナイト", WeaponType.LANCE)
            4 -> Triple("守護教術師ガラム", "ジェネラル", WeaponType.SWORD)
            5 -> Triple("衛兵特尉バルト", "ジェネラル", WeaponType.LANCE)
            6 -> Triple("烈火の将ベスビオ", "魔道士", WeaponType.MAGIC)
            7 -> Triple("古城の主ロドヴィック", "ジェネラル", WeaponType.LANCE)
            8 -> Triple("橋頭堡指揮官ガイル", "アーチャー", WeaponType.BOW)
            9 -> Triple("砂漠の毒蠍ザード", "ジェネラル", WeaponType.LANCE)
            10 -> Triple("将軍ヴァルク", "将軍", WeaponType.LANCE)
            11 -> Triple("墓碑の神官ルガディス", "魔道士", WeaponType.MAGIC)
            12 -> Triple("雷鳴の主ヴァルター", "将軍", WeaponType.LANCE)
            13 -> Triple("氷壁の王アルリック", "ジェネラル", WeaponType.SWORD)
            14 -> Triple("将軍ヴァルク", "将軍", WeaponType.LANCE)
            15 -> Triple("強襲特科長バルドル", "パラディン", WeaponType.SWORD)
            16 -> Triple("外郭の守護兵ドレイク", "ジェネラル", WeaponType.LANCE)
            17 -> Triple("王宮近衛長オルランド", "ジェネラル", WeaponType.SWORD)
            18 -> Triple("空中宮殿の魔導カローン", "魔道士", WeaponType.MAGIC)
            19 -> Triple("暗黒魔石の使徒ネガル", "魔道士", WeaponType.MAGIC)
            else -> Triple("将軍ヴァルク", "将軍", WeaponType.SWORD)
        }
    }

    /**
     * Rebuilds the whole battlefield: map size, terrain, the ally roster with carried progress,
     * the four soldiers, an optional recruit and the boss. Allies alive in units before the call
     * carry level and stats into the new stage; stage 1 instead empties the dead and recruited
     * sets, starting a fresh campaign.
     */
    private fun initializeStage(stageIndex: Int) {
        if (stageIndex == 1) {
            deadUnitNames.clear()
            recruitedUnitNames.clear()
        }
        // Map grows by stage: 12, 15, 18, then 22 from stage 4 on; loadSuspendedGame repeats this
        // table and must stay in step with it.
        val newMapSize = when (stageIndex) {
            1 -> 12
            2 -> 15
            3 -> 18
            else -> 22
        }
        mapSize = newMapSize
        // Stage 1's map fits the 12-tile viewport exactly, so its camera never scrolls; later
        // stages show an 11-tile window that follows the cursor.
        viewportSize = if (stageIndex == 1) 12 else 11

        val density = resources.displayMetrics.density
        val windowW = width.toFloat()
        val windowH = height.toFloat()
        // Skipped during construction, when width and height are still 0; onSizeChanged supplies
        // these values then.
        if (windowW > 0 && windowH > 0) {
            val boardW = windowW * 0.98f
            val boardH = windowH * 0.58f
            val mW = minOf(boardW, boardH)
            cellSize = mW / viewportSize
            // Horizontally center the map and Y=113dp offset
            mapLeft = (windowW - mW) / 2f
            mapTop = 113f * density
        }

        // 主要ヒーローの育成状態を保持するために一時保存
        val carriedHeroes = mutableMapOf<String, UnitCharacter>()
        // Captures the previous stage's living allies before units.clear() below so their progress
        // survives. Any of them beyond the first five is also recorded in recruitedUnitNames so it
        // is rebuilt from its template.
        units.forEach { u ->
            if (u.isAlly && ALL_HERO_NAMES.contains(u.name)) {
                carriedHeroes[u.name] = u
                if (u.name !in listOf("リュカ", "カイン", "マリア", "レオ", "リン")) {
                    recruitedUnitNames.add(u.name)
                }
            }
        }

        currentStage = stageIndex
        currentTurn = 1
        isPlayerTurnState = true

        // マップ地形の生成
        generateMapForStage(stageIndex)

        units.clear()
        // The first five are rebuilt from fixed level-1 templates unless dead; saved progress is
        // copied onto them further down.
        if (deadUnitNames.contains("リュカ")) {
            // 死亡
        } else {
            units.add(UnitCharacter(1, "リュカ", true, "ロード", 1, 0, 22, 22, 7, 0, 8, 7, 5, 5, WeaponType.SWORD, "レイピア", 2, 2, 1, 1))
        }

        if (!deadUnitNames.contains("カイン")) {
            units.add(UnitCharacter(2, "カイン", true, "ソシアルナイト", 1, 0, 24, 24, 8, 0, 6, 6, 6, 7, WeaponType.LANCE, "てつのやり", 2, 4, 1, 1))
        }
        if (!deadUnitNames.contains("マリア")) {
            units.add(UnitCharacter(3, "マリア", true, "シスター", 1, 0, 16, 16, 1, 5, 5, 8, 2, 5, WeaponType.STAFF, "ライブのつえ", 1, 3, 1, 1))
        }
        if (!deadUnitNames.contains("レオ")) {
            units.add(UnitCharacter(10, "レオ", true, "アーチャー", 1, 0, 18, 18, 6, 0, 9, 8, 4, 5, WeaponType.BOW, "てつのゆみ", 3, 3, 2, 2))
        }
        if (!deadUnitNames.contains("リン")) {
            units.add(UnitCharacter(11, "リン", true, "魔道士", 1, 0, 15, 15, 1, 7, 7, 6, 3, 5, WeaponType.MAGIC, "エルファイアー", 3, 1, 1, 2))
        }

        // Level-1 base stats for recruitable allies, used both to re-add allies already won and as
        // the enemy-side template for this stage's persuadable unit. Arguments follow the
        // constructor order: id, name, isAlly, class, level, exp, hp, maxHp, str, magic, skill,
        // speed, def, move, weapon type, weapon name, x, y, minRange, maxRange.
        val allyTemplates = listOf(
            UnitCharacter(8, "アネット", true, "ペガサスナイト", 1, 0, 16, 16, 5, 0, 7, 9, 3, 6, WeaponType.LANCE, "スレンドスピア", 1, 2, 1, 1),
            UnitCharacter(9, "アレン", true, "剣士", 1, 0, 19, 19, 6, 0, 8, 8, 3, 5, WeaponType.SWORD, "はがねのけん", 4, 2, 1, 1),
            UnitCharacter(13, "ボルス", true, "アーマーナイト", 1, 0, 26, 26, 8, 0, 5, 4, 9, 4, WeaponType.LANCE, "てつのやり", 2, 2, 1, 1),
            UnitCharacter(14, "シルフ", true, "アーチャー", 1, 0, 17, 17, 5, 0, 8, 8, 3, 5, WeaponType.BOW, "てつのゆみ", 2, 2, 2, 2),
            UnitCharacter(15, "ルナ", true, "魔道士", 1, 0, 14, 14, 1, 6, 7, 7, 2, 5, WeaponType.MAGIC, "エルファイアー", 2, 2, 1, 2),
            UnitCharacter(16, "セレーネ", true, "ドラゴンナイト", 1, 0, 22, 22, 7, 0, 8, 6, 7, 6, WeaponType.LANCE, "スレンドスピア", 2, 2, 1, 1)
        )

        // A recruited name and a name carried from the last stage both add a fresh copy at (2,2);
        // the loop below gives it a real start tile and the carried stats are applied after that.
        allyTemplates.forEach { t ->
            if (recruitedUnitNames.contains(t.name) && !deadUnitNames.contains(t.name)) {
                units.add(t.copy(mapX = 2, mapY = 2))
            } else if (carriedHeroes.containsKey(t.name) && !deadUnitNames.contains(t.name)) {
                recruitedUnitNames.add(t.name)
                units.add(t.copy(mapX = 2, mapY = 2))
            }
        }

        // 味方の初期配置（壁や他の味方との重なりを避ける）
        val occupiedCoordsForAllies = mutableSetOf<Pair<Int, Int>>()
        // occupiedCoordsForAllies holds the tiles claimed by allies placed so far, so later allies
        // skip them; enemies are added after this loop and are not checked against the set.
        for (u in units) {
            if (!u.isAlly) continue
            var assigned = false

            // キャラクターごとの基準座標
            val basePos = when (u.name) {
                "リュカ" -> Pair(2, 2)
                "カイン" -> Pair(2, 4)
                "マリア" -> Pair(1, 3)
                "レオ" -> Pair(3, 3)
                "リン" -> Pair(3, 1)
                else -> Pair(2, 2)
            }

            // 基準座標の周囲を順に調べるためのオフセット
            val scanOffsets = listOf(
                Pair(0, 0),
                Pair(0, 1), Pair(1, 0), Pair(0, -1), Pair(-1, 0),
                Pair(1, 1), Pair(1, -1), Pair(-1, 1), Pair(-1, -1),
                Pair(0, 2), Pair(2, 0), Pair(0, -2), Pair(-2, 0),
                Pair(1, 2), Pair(2, 1), Pair(-1, 2), Pair(-2, 1)
            )

            // 有効な配置位置の探索（壁を回避しつつ、安全に配置）
            var foundCell: Pair<Int, Int>? = null
            // Takes the first of the 17 offsets, in listed order, whose clamped tile is neither
            // wall nor claimed. Clamping keeps each probe inside the wall ring but can fold two
            // offsets onto one tile: base (1,3) plus (−1,0) clamps back to (1,3).
            for (off in scanOffsets) {
                val tx = (basePos.first + off.first).coerceIn(1, mapSize - 2)
                val ty = (basePos.second + off.second).coerceIn(1, mapSize - 2)

                // Only walls and already placed allies block; forest, fort, shop and castle tiles
                // are all accepted as starting tiles.
                if (getTerrainAt(tx, ty) != TerrainType.WALL && !occupiedCoordsForAllies.contains(Pair(tx, ty))) {
                    foundCell = Pair(tx, ty)
                    break
                }
            }

            if (foundCell != null) {
                u.mapX = foundCell.first
                u.mapY = foundCell.second
                occupiedCoordsForAllies.add(foundCell)
                assigned = true
            }

            // フォールバック検索
            if (!assigned) {
                // Row-major scan from (1,1), used only when all 17 probes failed; it takes the
                // first open interior tile.
                for (y in 1 until mapSize - 1) {
                    for (x in 1 until mapSize - 1) {
                        if (getTerrainAt(x, y) != TerrainType.WALL && !occupiedCoordsForAllies.contains(Pair(x, y))) {
                            u.mapX = x
                            u.mapY = y
                            occupiedCoordsForAllies.add(Pair(x, y))
                            assigned = true
                            break
                        }
                    }
                    if (assigned) break
                }
            }
        }

        // HPや成長ステータスの引き継ぎ（成長パラメータを適用）
        units.forEach { u ->
            if (u.isAlly) {
                // Carried stats overwrite the fresh template, and hp is reset to the carried
                // maxHp, so wounds heal between stages. The equipped weapon type and name carry
                // over too.
                val previous = carriedHeroes[u.name]
                if (previous != null) {
                    u.level = previous.level
                    u.exp = previous.exp
                    u.maxHp = previous.maxHp
                    u.hp = previous.maxHp
                    u.str = previous.str
                    u.magic = previous.magic
                    u.skill = previous.skill
                    u.speed = previous.speed
                    u.def = previous.def
                    u.weaponType = previous.weaponType
                    u.weaponName = previous.weaponName
                }
            }
        }

        // 敵・ボスの配置
        val l = currentStage
        // l is the stage number added to most enemy stats below, and lastIdx is the last column or
        // row inside the wall ring, used to clamp every enemy start tile.
        val lastIdx = mapSize - 2

        // 城とショップの座標
        val castleCoords = getCastleCoordsForStage(stageIndex)
        val shopCoords = getShopCoordsForStage(stageIndex)

        // マップの大きさに応じた敵の初期座標
        val swordEsX = mapSize / 2
        // The sword soldier starts near the centre, one row up: stage 2 (15x15) gives (7, 6).
        val swordEsY = minOf(lastIdx, mapSize / 2 - 1)

        // The lance soldier stands two columns from the castle, on the side facing the centre.
        // Stage 2 castle (13,13): 13 is right of 7, so x = 13 − 2 = 11 and it starts at (11,13).
        val lanceEsX = castleCoords.first - (if (castleCoords.first > mapSize / 2) 1 else -1) * 2
        val lanceEsY = castleCoords.second

        val bowEsX = castleCoords.first
        // The archer is offset the same way in rows: stage 2 gives (13, 11).
        val bowEsY = castleCoords.second - (if (castleCoords.second > mapSize / 2) 1 else -1) * 2

        // The mage stands one column from the shop towards the centre: stage 2's shop at (5,5) is
        // left of 7, so the mage starts at (6,5).
        val mageEsX = shopCoords.first - (if (shopCoords.first > mapSize / 2) 1 else -1)
        val mageEsY = shopCoords.second

        // The persuadable recruit starts just right of centre: stage 2 gives (8,7).
        val recruitEsX = mapSize / 2 + 1
        val recruitEsY = mapSize / 2

        // 帝国軍兵の生成（ステージレベルに応じて成長・強化）
        units.add(UnitCharacter(4, "帝国剣兵", false, "ソルジャー", l, 0, 18 + l, 18 + l, 5 + l, 0, 4 + l, 4 + l, 3 + l, 5, WeaponType.SWORD, "てつのけん", swordEsX.coerceIn(1, lastIdx), swordEsY.coerceIn(1, lastIdx), 1, 1))
        // Each soldier line adds the stage number l to level, hp, str, skill, speed and def, and
        // the mage also to magic; move stays 5. Example: the stage 3 lance soldier has hp 23, str
        // 9 and def 7.
        units.add(UnitCharacter(5, "帝国槍兵", false, "ランサー", l, 0, 20 + l, 20 + l, 6 + l, 0, 3 + l, 3 + l, 4 + l, 5, WeaponType.LANCE, "てつのやり", lanceEsX.coerceIn(1, lastIdx), lanceEsY.coerceIn(1, lastIdx), 1, 1))
        units.add(UnitCharacter(6, "帝国弓兵", false, "アーチャー", l, 0, 17 + l, 17 + l, 5 + l, 0, 5 + l, 5 + l, 2 + l, 5, WeaponType.BOW, "てつのゆみ", bowEsX.coerceIn(1, lastIdx), bowEsY.coerceIn(1, lastIdx), 2, 2))
        units.add(UnitCharacter(12, "帝国魔道士", false, "魔道士", l, 0, 15 + l, 15 + l, 1 + l, 6 + l, 5 + l, 5 + l, 3 + l, 5, WeaponType.MAGIC, "エルファイアー", mageEsX.coerceIn(1, lastIdx), mageEsY.coerceIn(1, lastIdx), 1, 2))

        // 説得で仲間にできる敵ユニットの出現設定
        val summonRecruitName = when(currentStage) {
            // Stages 7 to 10 repeat the names of stages 1 to 4, so a recruit that was not won the
            // first time appears again; stages without an entry here get no recruit.
            1 -> "アネット"
            2 -> "アレン"
            3 -> "ボルス"
            4 -> "シルフ"
            5 -> "ルナ"
            6 -> "セレーネ"
            7 -> "アネット"
            8 -> "アレン"
            9 -> "ボルス"
            10 -> "シルフ"
            else -> ""
        }
        // The recruit spawns on the enemy side only when it is neither carried over, already
        // recruited nor dead, so each recruit exists at most once in a campaign.
        if (summonRecruitName.isNotEmpty() && !carriedHeroes.containsKey(summonRecruitName) && !recruitedUnitNames.contains(summonRecruitName) && !deadUnitNames.contains(summonRecruitName)) {
            val recruitTemplate = allyTemplates.find { it.name == summonRecruitName }
            if (recruitTemplate != null) {
                // persuadeBy names the ally who may talk; the 話す option appears only for that unit
                // when it ends its move next to the recruit.
                val talker = when(summonRecruitName) {
                    "アネット" -> "リュカ"
                    "アレン" -> "マリア"
                    "ボルス" -> "カイン"
                    "シルフ" -> "レオ"
                    "ルナ" -> "リン"
                    "セレーネ" -> "アネット"
                    else -> "リュカ"
                }
                // The copy keeps the template's magic, move, weapon and range; level, hp and the
                // physical stats get the stage bonus, and it is flagged enemy and persuadable at
                // the recruit tile.
                units.add(recruitTemplate.copy(
                    className = recruitTemplate.className,
                    level = l,
                    maxHp = recruitTemplate.maxHp + l,
                    hp = recruitTemplate.maxHp + l,
                    str = recruitTemplate.str + l,
                    skill = recruitTemplate.skill + l,
                    speed = recruitTemplate.speed + l,
                    def = recruitTemplate.def + l,
                    isAlly = false,
                    isFinished = false,
                    canBePersuaded = true,
                    persuadeBy = talker,
                    mapX = recruitEsX.coerceIn(1, lastIdx),
                    mapY = recruitEsY.coerceIn(1, lastIdx)
                ))
            }
        }

        // ステージごとのボスを生成
        val bossDetails = getBossDetailsForStage(stageIndex)
        val bossName = bossDetails.first
        val bossClass = bossDetails.second
        val bossWepType = bossDetails.third
        // The weapon name is for display and the combat log only; damage comes from str or magic
        // plus 5 in BattleSession. Stage 20's sword boss gets a name of its own.
        val bossWepName = when(bossWepType) {
            WeaponType.SWORD -> if (stageIndex == 20) "魔剣アロンダイト" else "はがねのけん"
            WeaponType.LANCE -> "はがねのやり"
            WeaponType.BOW -> "はがねのゆみ"
            WeaponType.MAGIC -> "トロン"
            else -> "はがねのやり"
        }
        // Bow bosses strike only at distance 2; every other boss only when adjacent.
        val bossRange = if (bossWepType == WeaponType.BOW) 2 else 1
        // Boss stats: level l + 2, hp 28 + 2l, str 9 + l, magic 8 + l only for MAGIC bosses, skill
        // 5 + l, speed 2 + l, def 8 + l, move 4, placed on the castle tile. Example for stage 5:
        // level 7, hp 38, str 14, def 13. The enemy phase never moves a boss, so it holds the
        // castle.
        units.add(UnitCharacter(7, bossName, false, bossClass, l + 2, 0,
            28 + l * 2, 28 + l * 2, 9 + l, if (bossWepType == WeaponType.MAGIC) 8 + l else 0,
            5 + l, 2 + l, 8 + l, 4, bossWepType, bossWepName,
            castleCoords.first, castleCoords.second, bossRange, bossRange))

        // Cursor starts on the default start tile at (2,2), where the camera then centres.
        cursorX = 2
        cursorY = 2
    }

    // 画面サイズ・マップ描画座標の再計算
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Lays out the map and every touch rectangle from the new size; drawing and hit-testing
        // read these same rectangles, so they always agree. cellSize uses the viewportSize current
        // at this moment, and initializeStage recomputes it when a later stage changes the
        // viewport.
        super.onSizeChanged(w, h, oldw, oldh)
        val den = resources.displayMetrics.density

        // マップの可変描画エリア（残りの容量は動的なステータスに充てる）
        val maxMapAreaW = w * 0.98f
        val maxMapAreaH = h * 0.58f
        val maxMapSize = minOf(maxMapAreaW, maxMapAreaH)
        cellSize = maxMapSize / viewportSize

        mapLeft = (w - maxMapSize) / 2f
        // Space needed is the map plus about 280 dp for status bar, card and pad; any spare height
        // is split, 35% above the map and 25% between map and card. Example: 1080x2000 px at
        // density 3 gives a 1058 px map, needs 840 + 1058 = 1898 px, leaves 102, so mapTop = 339 +
        // 36 ≈ 375 px.
        val standardNeededHeight = 280f * den + maxMapSize
        val unusedSpace = (h - standardNeededHeight).coerceAtLeast(0f)
        mapTop = 113f * den + 0.35f * unusedSpace

        // 初期選択画面のリスト
        val btnW = w * 0.70f
        val titleBtnH = 42f * den
        val listStartX = (w - btnW) / 2f
        // Title buttons stack from 53% of the height in 50 dp steps, each 42 dp tall and 70% of
        // the width.
        val listStartY = h * 0.53f
        val stepY = 50f * den
        titleBtnNewGame = RectF(listStartX, listStartY, listStartX + btnW, listStartY + titleBtnH)
        titleBtnContinue = RectF(listStartX, listStartY + stepY, listStartX + btnW, listStartY + stepY + titleBtnH)
        titleBtnLoadSlot = RectF(listStartX, listStartY + stepY * 2, listStartX + btnW, listStartY + stepY * 2 + titleBtnH)

        // セーブスロットUI
        val slotBtnW = w * 0.82f
        val slotBtnH = 55f * den
        val slotBtnX = (w - slotBtnW) / 2f
        // Slot rectangles are shared by the slot-select and stage-clear screens: three rows 55 dp
        // tall, 68 dp apart, starting at 28% of the height.
        val slotBtnStartY = h * 0.28f
        val slotBtnGap = 68f * den
        for (i in 0 until 3) {
            slotRects[i] = RectF(slotBtnX, slotBtnStartY + i * slotBtnGap, slotBtnX + slotBtnW, slotBtnStartY + i * slotBtnGap + slotBtnH)
        }
        // Back button is 140 dp wide, centred, between 80 and 45 dp above the bottom edge.
        slotBackRect = RectF((w - 140f * den) / 2f, h - 80f * den, (w + 140f * den) / 2f, h - 45f * den)

        // クリア画面のボタン群
        val clearBtnW = w * 0.42f
        val clearBtnH = 38f * den
        val clearBtnY = h - 75f * den
        btnClearNextStage = RectF(w * 0.06f, clearBtnY, w * 0.06f + clearBtnW, clearBtnY + clearBtnH)
        btnClearBackTitle = RectF(w * 0.52f, clearBtnY, w * 0.52f + clearBtnW, clearBtnY + clearBtnH)

        // プレイ中のゲームパッド
        val padCenterY = h - 85f * den
        val btnRad = 42f * den
        val padSpace = 42f * den

        // The D-pad is a plus of four 42 dp squares centred 72 dp from the left edge and 42 dp
        // from the pad centre; A sits 55 dp from the right edge, with B 54 dp left of it and
        // slightly lower.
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
        // The unit card sits 12 dp under the map plus a quarter of the spare height, and is 78 dp
        // tall.
        cardHeight = 78f * den

        // ターン終了と各種メニュー開閉ボタンを対称に配置
        val centerX = w / 2f
        val midBtnW = 112f * den
        val btnLeftX = centerX - midBtnW / 2f
        val btnRightX = centerX + midBtnW / 2f

        // Turn end, range toggle and settings stack vertically between the two pads at the same
        // 112 dp width, 4 dp apart.
        btnTurnEnd = RectF(btnLeftX, padCenterY - 48f * den, btnRightX, padCenterY - 18f * den)
        btnRangeToggle = RectF(btnLeftX, padCenterY - 14f * den, btnRightX, padCenterY + 14f * den)
        btnSettings = RectF(btnLeftX, padCenterY + 18f * den, btnRightX, padCenterY + 48f * den)

        // 設定メニューの矩形
        val sW = w * 0.80f
        val sH = 220f * den
        val sX = (w - sW) / 2f
        val sY = h * 0.25f
        // Settings rows are 35 dp tall, 8 dp apart and inset 16 dp from the panel sides;
        // drawSettingsMenu draws its panel separately and paints these rectangles inside it.
        btnToggleGrid = RectF(sX + 16f * den, sY + 55f * den, sX + sW - 16f * den, sY + 90f * den)
        btnToggleFast = RectF(sX + 16f * den, sY + 98f * den, sX + sW - 16f * den, sY + 133f * den)
        btnToggleDanger = RectF(sX + 16f * den, sY + 141f * den, sX + sW - 16f * den, sY + 176f * den)
        btnCloseSettings = RectF(sX + sW / 2 - 40f * den, sY + sH - 36f * den, sX + sW / 2 + 40f * den, sY + sH - 12f * den)
    }

    /**
     * After a detach the old job is cancelled, so a new job and scope are needed before anything
     * else can be launched.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (job.isCancelled) {
            job = Job()
            scope = CoroutineScope(Dispatchers.Main + job)
        }
    }

    /**
     * Cancellation reaches a running fight or enemy phase at its next delay; the enemy phase's
     * finally block still runs then.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job.cancel()
    }

    /**
     * Paints in layers: background, map layers for states that show the map, the state's own
     * screen or overlay, the controller, the message banner, and the settings panel on top. The
     * whole body is wrapped so an exception is printed and that frame is skipped instead of ending
     * the app.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
            // 単色の背景でスッキリ表示
            canvas.drawColor(0xFF1C1B1F.toInt())

            val isGridVisible = gameState != GameState.TITLE && gameState != GameState.SLOT_SELECT_START &&
                               gameState != GameState.STAGE_CLEAR_SAVE && gameState != GameState.GAME_OVER &&
                               gameState != GameState.GAME_WIN && gameState != GameState.CHARACTER_STATUS &&
                               gameState != GameState.SHOP_MENU && gameState != GameState.STORY_DIALOGUE

            // Order matters: highlights go over terrain, units over highlights, and the cursor
            // frame last so it stays visible on top of a unit.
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

            val showControls = (isGridVisible || gameState == GameState.STORY_DIALOGUE || gameState == GameState.SHOP_MENU || gameState == GameState.CHARACTER_STATUS)
            // The pad and card are hidden during the fight and level-up screens, which don't use
            // them.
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

    /**
     * Drawn after everything else, so its dimmed backdrop covers the whole screen; onTouchEvent
     * swallows every tap while the panel is open.
     */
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
     * Shared row style: purple fill with ON when active, grey fill with OFF otherwise.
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
        // The band covers the top 82 dp and the inspector strip sits just below at 83..111 dp;
        // mapTop starts at 113 dp or more, so the map begins below both.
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
        canvas.drawText(tStr, bRect.centerX() - tW/2f, bRect.centerY() + 4f * den, paintText)

        // 併置配置（達成ステージ +  所持金）
        val stageRel = "Stage ${currentStage}/20"
        paintText.textSize = 12f * den
        paintText.color = 0xFFD0BCFF.toInt()
        val sgW = paintText.measureText(stageRel)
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
            // Inspector shows the terrain under the cursor with its TerrainType bonuses and, if a
            // unit stands there, its side, persuadability, class, level and HP.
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

    // ================= 画面描画：マップ地形とタイルの具体的な描画ロジック =================
    private fun drawGridMap(canvas: Canvas) {
        val density = resources.displayMetrics.density
        paintLine.color = 0x22FFFFFF
        paintLine.strokeWidth = 1.0f * density

        // Only the viewport is drawn: screen cell (x, y) shows map tile (x + cameraX, y +
        // cameraY), and cells past the map edge are skipped.
        val offsetX = getCameraX()
        val offsetY = getCameraY()

        for (y in 0 until viewportSize) {
            for (x in 0 until viewportSize) {
                val mapX = x + offsetX
                val mapY = y + offsetY
                if (mapX >= mapSize || mapY >= mapSize) continue

                val left = mapLeft + x * cellSize
                val top = mapTop + y * cellSize
                val rect = RectF(left, top, left + cellSize, top + cellSize)

                val tileType = getTerrainAt(mapX, mapY)
                paintFill.color = tileType.color
                canvas.drawRect(rect, paintFill)

                // Each terrain gets a small vector icon drawn in fractions of cellSize, so icons
                // scale with the tile.
                when (tileType) {
                    TerrainType.PLAINS -> {
                        paintLine.color = 0x5581C784
                        paintLine.strokeWidth = 1.0f * density
                        canvas.drawLine(left + cellSize * 0.2f, top + cellSize * 0.6f, left + cellSize * 0.25f, top + cellSize * 0.4f, paintLine)
                        canvas.drawLine(left + cellSize * 0.25f, top + cellSize * 0.4f, left + cellSize * 0.35f, top + cellSize * 0.65f, paintLine)
                        canvas.drawLine(left + cellSize * 0.7f, top + cellSize * 0.7f, left + cellSize * 0.72f, top + cellSize * 0.45f, paintLine)

                        paintFill.color = 0xFFFFF9C4.toInt()
                        canvas.drawRect(left + cellSize * 0.6f, top + cellSize * 0.3f, left + cellSize * 0.68f, top + cellSize * 0.38f, paintFill)
                        paintLine.color = 0x7781C784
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
                }

                // Red tint marks tiles that any living enemy could strike after moving this turn,
                // as computed by getDangerTiles.
                if (settingsShowDangerArea && getDangerTiles().contains(Pair(mapX, mapY))) {
                    paintFill.color = 0x44EF5350
                    canvas.drawRect(rect, paintFill)
                }
                // Very faint outline so tile edges show without hiding the icons.
                if (settingsShowGrid) {
                    paintLine.color = 0x11FFFFFF
                    canvas.drawRect(rect, paintLine)
                }
            }
        }
    }

    // ================= 画面描画：計算・ユニット状態としての危険エリアすべて算出 =================
    private fun getDangerTiles(): Set<Pair<Int, Int>> {
        val danger = mutableSetOf<Pair<Int, Int>>()
        // For each living enemy, takes every tile it can reach and marks all tiles at Manhattan
        // distance minRange..maxRange from it. Example: an archer with range 2..2 that can reach
        // (5,5) marks (3,5), (4,4), (5,3) and five more ring tiles, but not (5,5) or its
        // neighbours.
        val activeEnemies = units.filter { !it.isAlly && it.hp > 0 }
        for (enemy in activeEnemies) {
            // Uses the same movement rules as the player: opposing units block paths and occupied
            // tiles are not end points.
            val moveTiles = getMoveRangeTiles(enemy)
            for (tile in moveTiles) {
                val minR = enemy.minRange
                val maxR = enemy.maxRange
                for (dy in -maxR..maxR) {
                    for (dx in -maxR..maxR) {
                        val dist = abs(dx) + abs(dy)
                        if (dist in minR..maxR) {
                            val tx = tile.first + dx
                            val ty = tile.second + dy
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
        // Converts each listed tile to screen space with the camera offset and skips those outside
        // the viewport.
        val offsetX = getCameraX()
        val offsetY = getCameraY()

        if (gameState == GameState.PLAYER_MOVE_HIGHLIGHT) {
            paintFill.color = 0x4D2196F3
            for (tile in highlightedTiles) {
                val screenX = tile.first - offsetX
                val screenY = tile.second - offsetY
                if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
                    val r = RectF(mapLeft + screenX * cellSize, mapTop + screenY * cellSize, mapLeft + (screenX + 1) * cellSize, mapTop + (screenY + 1) * cellSize)
                    canvas.drawRect(r, paintFill)
                    paintLine.color = 0xCC1E88E5.toInt()
                    paintLine.strokeWidth = 1.5f
                    canvas.drawRect(r, paintLine)
                }
            }
        } else if (gameState == GameState.PLAYER_TARGET_SELECT) {
            // Green marks heal targets for a staff user, red marks attack targets.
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
        // Draws every unit inside the viewport: a shadow, a team-coloured token that turns grey
        // once finished, a weapon glyph, the pixel face and an HP bar.
        val density = resources.displayMetrics.density
        val currentTime = System.currentTimeMillis()
        // 待機中のユニットを上下に小さく揺らす
        val amplitude = 1.2f * density
        // All units share one sine offset, bobbing up to 1.2 dp with a period of about 0.94 s (2π
        // × 150 ms).
        val wiggleY = (Math.sin(currentTime / 150.0) * amplitude).toFloat()

        val cxOff = getCameraX()
        val cyOff = getCameraY()

        for (u in units) {
            val screenX = u.mapX - cxOff
            val screenY = u.mapY - cyOff

            if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
                val left = mapLeft + screenX * cellSize
                val top = mapTop + screenY * cellSize + wiggleY

                val rectPadding = cellSize * 0.12f
                val uRect = RectF(left + rectPadding, top + rectPadding, left + cellSize - rectPadding, top + cellSize - rectPadding)

                paintFill.color = 0x55000000
                canvas.drawOval(left + rectPadding, top + cellSize * 0.72f, left + cellSize - rectPadding, top + cellSize - 2f, paintFill)

                paintFill.color = if (u.isFinished) 0xFF475569.toInt() else if (u.isAlly) 0xFF1D4ED8.toInt() else 0xFFB91C1C.toInt()
                canvas.drawOval(uRect, paintFill)

                paintLine.color = if (u.isFinished) 0xFF94A3B8.toInt() else if (u.isAlly) 0xFF60A5FA.toInt() else 0xFFFCA5A5.toInt()
                // A thicker outline marks tokens whose class is ロード or 将軍.
                paintLine.strokeWidth = if (u.className == "ロード" || u.className == "将軍") 3.0f * density else 1.8f * density
                canvas.drawOval(uRect, paintLine)

                paintLine.color = 0x44FFFFFF
                paintLine.strokeWidth = 1.5f * density

                val cx = uRect.centerX()
                val cy = uRect.centerY()
                when (u.weaponType) {
                    WeaponType.SWORD -> {
                        canvas.drawLine(cx - 3f * density, cy + 3f * density, cx + 4f * density, cy - 4f * density, paintLine)
                    }
                    WeaponType.LANCE -> {
                        canvas.drawLine(cx, cy + 5f * density, cx, cy - 5f * density, paintLine)
                    }
                    WeaponType.BOW -> {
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

                drawCharacterFace(canvas, u, cx, cy, uRect.width() / 2f, density)

                val barY = top + cellSize - density * 6.0f
                val barW = cellSize * 0.72f
                val barH = density * 3.5f
                val barX = left + (cellSize - barW) / 2f
                paintFill.color = 0xFF000000.toInt()
                canvas.drawRect(barX, barY, barX + barW, barY + barH, paintFill)
                // HP bar is green above half, yellow above a quarter, red otherwise. Example: 5 of
                // 16 HP is 0.31, so yellow.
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
        // Alpha swings between 145 and 255 around 200 on the same 150 ms sine timing as the unit
        // bob, then is shifted into the top byte over a fixed RGB value; an alpha above 127 makes
        // the Int negative, which Paint still reads as ARGB.
        paintLine.color = (alphaVal shl 24) or 0xF59E0B

        paintLine.strokeWidth = 3.0f * density

        val screenX = cursorX - getCameraX()
        val screenY = cursorY - getCameraY()

        if (screenX in 0 until viewportSize && screenY in 0 until viewportSize) {
            val left = mapLeft + screenX * cellSize
            val top = mapTop + screenY * cellSize
            canvas.drawRect(left, top, left + cellSize, top + cellSize, paintLine)
        }
    }

    /**
     * Renders a 16x16 grid of coloured squares inside a square of side 1.95 × radius centred on
     * (cx, cy). Letters map to per-character colours (H, I, A, C, M, N) or fixed ones; any other
     * character, including '.', leaves the cell empty. Short rows leave their tail empty, and rows
     * or columns past index 15 are ignored.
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

        // As with every pattern here, the trailing map turns each U into C, so those cells are
        // drawn in cColor.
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
            // Checked top to bottom: the named heroes first, then boss names, then the four
            // soldier names or their class names, else the generic pattern. Dialogue faces have an
            // empty class, so a speaker not named here, such as 同盟軍兵士, gets the generic pattern.
            u.name == "リュカ" -> patRyuka
            u.name == "カイン" -> patCain
            u.name == "マリア" -> patMaria
            u.name == "レオ" -> patLeo
            u.name == "リン" -> patRin
            u.name == "アネット" -> patAnnette
            u.name == "アレン" -> patAllen
            u.name == "ボルス" -> patSoldierLance
            u.name == "シルフ" -> patSoldierBow
            u.name == "ルナ" -> patSoldierMage
            u.name == "セレーネ" -> patAnnette
            listOf("将軍ヴァルク", "中隊長ゼーレ", "騎士ゼクス", "守護教術師ガラム",
                   "衛兵特尉バルト", "烈火の将ベスビオ", "古城の主ロドヴィック",
                   "橋頭堡指揮官ガイル", "砂漠の毒蠍ザード", "墓碑の神官ルガディス",
                   "雷鳴の主ヴァルター", "氷壁の王アルリック", "強襲特科長バルドル",
                   "外郭の守護兵ドレイク", "王宮近衛長オルランド", "空中宮殿の魔導カローン",
                   "暗黒魔石の使徒ネガル").contains(u.name) -> patBoss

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

        // Every palette is looked up by name, so a persuaded recruit keeps its colours when it
        // changes side; only units not named here use the isAlly fallback.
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

        // A fresh Paint per call leaves the shared paints untouched; up to 256 small rectangles
        // are drawn per face.
        val pixelPaint = Paint().apply { style = Paint.Style.FILL }
        // Example: radius 20 px gives cells of 20 × 1.95 / 16 ≈ 2.44 px inside a 39 px square.
        val gs = radius * 1.95f / 16f // ドット1つの大きさ
        val sx = cx - radius * 1.95f / 2f
        val sy = cy - radius * 1.95f / 2f

        for (row in 0..15) {
            val line = pattern.getOrNull(row) ?: continue
            for (col in 0..15) {
                val ch = line.getOrNull(col) ?: ' '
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
                // Zero stands for an empty cell; every colour listed above has full alpha, so none
                // of them equals 0.
                if (color != 0) {
                    pixelPaint.color = color
                    val left = sx + col * gs
                    val top = sy + row * gs
                    canvas.drawRect(left, top,
                        left + gs, top + gs, pixelPaint)
                }
            }
        }
    }

    // === キャラクターのステータス画面 ===
    private fun drawCharacterStatusScreen(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // Shows whatever unit selectedUnit holds; cancelCurrentSelectionAction sets it from the
        // cursor before entering this state, so enemies can be inspected too.
        val u = selectedUnit ?: return

        // 背景の薄暗い幕
        paintFill.color = 0xEA1C1B1F.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        // 中央カードの枠
        val wW = width * 0.9f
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
        canvas.drawText(header, box.centerX() - paintText.measureText(header) / 2f, ry + 25f * density, paintText)

        // プロフィール：丸アイコン＋名前
        val avatarRadius = 26f * density
        val avatarX = rx + 0.2f * wW
        val avatarY = ry + 75f * density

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

        // Exp is shown out of 100 because gainExp levels up at 100.
        val levelInfo = "Lv ${u.level} (経験値: ${u.exp}/100)"
        canvas.drawText(levelInfo, avatarX + avatarRadius + 14f * density, ry + 96f * density, paintText)

        // セパレータ
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1f * density
        canvas.drawLine(rx + 15f * density, ry + 115f * density, rx + wW - 15f * density, ry + 115f * density, paintLine)

        // ステータス欄
        val col1X = rx + 20f * density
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

        // The durability suffix is dropped once the weapon has broken to NONE.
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
        // Staff users show magic + 10, the same heal handleButtonInput applies; others show str or
        // magic + 5, the power BattleSession uses before the weapon triangle and the target's
        // defence.
        val powerLabel = if (u.weaponType == WeaponType.STAFF) "基本回復量: ${bonusPower} HP" else "基本攻撃力: ${bonusPower}"
        canvas.drawText(powerLabel, col2X, gridY + 100f * density, paintText)

        // 説得状態ステータス
        if (u.canBePersuaded) {
            // Shows who may persuade this unit; the notes for リュカ and マリア are fixed text only.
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

    /**
     * Draws the unit card, the three middle buttons during player command states, and the pad, all
     * inside the rectangles that onSizeChanged laid out.
     */
    private fun drawVirtualController(canvas: Canvas) {
        val dp = resources.displayMetrics.density

        val cardLeft = width * 0.05f
        val cardRight = width * 0.95f
        val cardRect = RectF(cardLeft, cardTop, cardRight, cardTop + cardHeight)

        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(cardRect, 16f * dp, 16f * dp, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1f * dp
        canvas.drawRoundRect(cardRect, 16f * dp, 16f * dp, paintLine)

        // Card prefers the unit under the cursor and falls back to the selected unit, e.g. while
        // the cursor rests on an empty tile during a move.
        val targetUnit = getUnitAt(cursorX, cursorY) ?: selectedUnit
        if (targetUnit != null) {
            val avatarSize = 24f * dp
            val avatarCenterX = cardLeft + 14f * dp + avatarSize
            val avatarCenterY = cardTop + cardHeight / 2f

            paintFill.color = if (targetUnit.isAlly) 0xFFD0BCFF.toInt() else 0xFFF2B8B5.toInt()
            canvas.drawCircle(avatarCenterX, avatarCenterY, avatarSize, paintFill)

            paintText.textSize = 18f * dp
            paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            paintText.color = if (targetUnit.isAlly) 0xFF381E72.toInt() else 0xFF601410.toInt()
            val abbr = targetUnit.name.substring(0, 1)
            val aw = paintText.measureText(abbr)
            canvas.drawText(abbr, avatarCenterX - aw / 2f, avatarCenterY + 6f * dp, paintText)

            paintText.textSize = 15f * dp
            paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paintText.color = Color.WHITE
            val headerInfo = "${targetUnit.name} (${targetUnit.className})"
            canvas.drawText(headerInfo, avatarCenterX + avatarSize + 12f * dp, cardTop + 30f * dp, paintText)

            paintText.textSize = 12f * dp
            paintText.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            paintText.color = 0xFFCAC4D0.toInt()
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

        // Middle buttons appear only in the four player-command states; onTouchEvent further
        // requires PLAYER_SELECT before acting on them.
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

            // Range button turns red while the danger overlay is on, matching the state of
            // settingsShowDangerArea.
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

        // The backdrop circle is positioned from the D-pad rectangles, so it moves with them if
        // the layout changes.
        val dPadJoystickCenterX = btnUp.left + 20f * dp
        val dPadJoystickCenterY = btnDown.top - 20f * dp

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

        // A is drawn highlighted and B muted, each with a small caption under it.
        val actions = listOf(
            Triple(btnA, "A", 0xFFD0BCFF.toInt()),
            Triple(btnB, "B", 0xFF49454F.toInt())
        )
        for (act in actions) {
            paintFill.color = act.third
            canvas.drawOval(act.first, paintFill)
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
            canvas.drawText(foot, act.first.centerX() - paintText.measureText(foot)/2f, act.first.bottom + 11f * dp, paintText)
        }
    }

    /**
     * Purely visual except for the Continue entry, which is dimmed when no suspend record exists;
     * onTouchEvent uses the same title rectangles and the same hasSuspendedGame test.
     */
    private fun drawTitleScreen(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val time = System.currentTimeMillis()

        // 1. Night sky backdrop with soft glows
        paintFill.color = 0xFF0D0C10.toInt()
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

        // Eight spokes, one every 45 degrees, from 18% to 28% of the width around the crest
        // centre.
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
            val phase = index * 250L
            // Each particle sways sideways on a 400 ms sine phase shifted 250 ms per index, by up
            // to 8 dp.
            val xSway = (Math.sin((time + phase) / 400.0) * 8.0 * density).toFloat()
            // Particles rise one pixel per 90 ms, each offset by 45 px more than the last, and
            // wrap by modulo the height; coerceAtLeast(1) avoids a modulo by zero before layout.
            val ySpeed = (time / 90L + index * 45) % height.coerceAtLeast(1)
            val px = width * fractions.first + xSway
            var py = height * fractions.second - ySpeed.toFloat()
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

        // Fourteen equal columns; every even one gets a 14 dp raised block above the parapet band.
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

        // Dimmed entries are drawn with muted fill, border and text; only Continue can be dimmed.
        for ((rect, label, isActive) in menusList) {
            paintFill.color = if (isActive) 0xCD2B2930.toInt() else 0x33141218
            paintLine.color = if (isActive) 0xFFD0BCFF.toInt() else 0xFF49454F.toInt()
            paintLine.strokeWidth = 1.5f * density
            paintText.color = if (isActive) 0xFFFFFFFF.toInt() else 0xFF49454F.toInt()

            canvas.drawRoundRect(rect, 8f * density, 8f * density, paintFill)
            canvas.drawRoundRect(rect, 8f * density, 8f * density, paintLine)
            paintText.textSize = 14.5f * density
            paintText.typeface = Typeface.DEFAULT_BOLD
            val tw = paintText.measureText(label)
            canvas.drawText(label, rect.centerX() - tw / 2f, rect.centerY() + 5f * density, paintText)
        }

        // 10. Rights and Footer Details
        paintText.textSize = 8.5f * density
        paintText.color = 0xFF5D5966.toInt()
        paintText.typeface = Typeface.MONOSPACE
        val copyright = "© 2026 Example Studio • Material 3 Full Screen Interface"
        val cw = paintText.measureText(copyright)
        canvas.drawText(copyright, (width - cw) / 2f, height - 16f * density, paintText)

        // Requests another frame after 60 ms on top of the 16 ms redraw loop started in init.
        postInvalidateDelayed(60)
    }

    /**
     * Reads each slot's summary from prefs every frame; a slot counts as used only when
     * slot_active_N is true.
     */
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
            val rect = slotRects[slotNum]
            val active = prefs.getBoolean("slot_active_${slotNum + 1}", false)

            paintFill.color = 0xFF2B2930.toInt()
            paintLine.color = 0xFFD0BCFF.toInt()
            paintLine.strokeWidth = 1.2f * density

            if (active) {
                canvas.drawRoundRect(rect, 10f * density, 10f * density, paintFill)
                canvas.drawRoundRect(rect, 10f * density, 10f * density, paintLine)

                // The stage shown is the stored value, which for a save made on the clear screen
                // is already the next chapter to play.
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

    /**
     * Works in two modes keyed on isSaveCompletedThisStage: before saving, slots are pickable and
     * a skip button is shown; after saving, the saved slot is highlighted and next-stage and title
     * buttons replace the skip button.
     */
    private fun drawStageClearSaveScreen(canvas: Canvas) {
        // 1. 背景をクリーンかつ艶やかな艶消しグレーで塗りつぶし
        val metricsDensity = resources.displayMetrics.density
        paintFill.color = Color.parseColor("#1C1B1F")
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        // 背景に大きな円のアクセントを描画して視覚的に間を演出
        paintLine.color = Color.parseColor("#11636688")
        canvas.drawCircle(width / 2f, height / 2f, width * 0.45f, paintLine)

        // 2. タイトル文字
        paintText.textSize = 20f * metricsDensity
        paintText.color = Color.parseColor("#FFF176")
        paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val titleText = "⚔️ 聖王の凱旋（ステージクリア）"
        val titleWidth = paintText.measureText(titleText)
        canvas.drawText(titleText, (width - titleWidth) / 2f, height * 0.14f, paintText)

        // 祝賀ステージ内容を報酬と紐付けて説明
        paintText.textSize = 13.5f * metricsDensity
        paintText.color = Color.parseColor("#E6E1E5")
        val rewardText = "祝！ステージ $currentStage 制圧！ 軍資金+500Gを鹵獲。"
        val rewardWidth = paintText.measureText(rewardText)
        canvas.drawText(rewardText, (width - rewardWidth) / 2f, height * 0.19f, paintText)

        // セーブスロット選択状況の指示
        paintText.textSize = 12.5f * metricsDensity
        paintText.color = Color.parseColor("#CAC4D0")
        val guideText = if (!isSaveCompletedThisStage) "保存するセーブスロットを選んでください" else "記録書を保存しました！行動を選択してください。"
        val guideWidth = paintText.measureText(guideText)
        canvas.drawText(guideText, (width - guideWidth) / 2f, height * 0.24f, paintText)

        // 3枠セーブスロットの描画
        for (i in 0 until 3) {
            val rect = slotRects[i]
            val slotActive = prefs.getBoolean("slot_active_${i + 1}", false)

            // スロット背景 (スッキリしたフラットグレー)
            paintFill.color = Color.parseColor("#2B2930")
            // The slot just written gets a thicker outline in the highlight colour.
            paintLine.color = if (isSaveCompletedThisStage && lastSavedSlotIndex == i + 1) Color.parseColor("#FFF176") else Color.parseColor("#D0BCFF")
            paintLine.strokeWidth = (if (isSaveCompletedThisStage && lastSavedSlotIndex == i + 1) 2.2f else 1.2f) * metricsDensity

            canvas.drawRoundRect(rect, 10f * metricsDensity, 10f * metricsDensity, paintFill)
            canvas.drawRoundRect(rect, 10f * metricsDensity, 10f * metricsDensity, paintLine)

            if (isSaveCompletedThisStage && lastSavedSlotIndex == i + 1) {
                // 保存したばかりの情報
                paintText.textSize = 15f * metricsDensity
                paintText.color = Color.parseColor("#FFF176")
                paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
                canvas.drawText("💾 スロット ${i + 1} : データを保存しました！", rect.left + 16f * metricsDensity, rect.top + 24f * metricsDensity, paintText)

                paintText.textSize = 12.5f * metricsDensity
                paintText.color = Color.parseColor("#E6E1E5")
                canvas.drawText("攻略段階: ステージ $currentStage  |  所持金: ${gold}G", rect.left + 16f * metricsDensity, rect.top + 44f * metricsDensity, paintText)
            } else if (slotActive) {
                // すでに保存されている場合
                paintText.textSize = 14.5f * metricsDensity
                paintText.color = Color.parseColor("#E6E1E5")
                paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
                val displayLabel = "スロット ${i + 1} : 旧い冒険の記録があります"
                canvas.drawText(displayLabel, rect.left + 16f * metricsDensity, rect.top + 24f * metricsDensity, paintText)

                paintText.textSize = 12.5f * metricsDensity
                paintText.color = Color.parseColor("#938F99")
                val slotStage = prefs.getInt("slot_stage_${i + 1}", 1)
                val slotGold = prefs.getInt("slot_gold_${i + 1}", 0)
                val stats = "旧い攻略段階: ステージ $slotStage  |  所持金: ${slotGold}G"
                canvas.drawText(stats, rect.left + 16f * metricsDensity, rect.top + 44f * metricsDensity, paintText)
            } else {
                // 完全に空の場合
                paintText.textSize = 13.5f * metricsDensity
                paintText.color = Color.parseColor("#938F99")
                paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
                val emptyStr = "スロット ${i + 1} : 記録なし (新規保存可能)"
                val emptyWidth = paintText.measureText(emptyStr)
                canvas.drawText(emptyStr, rect.centerX() - emptyWidth / 2f, rect.centerY() + 4f * metricsDensity, paintText)
            }
        }

        // 4. 下ボタンパネルの配置
        if (isSaveCompletedThisStage) {
            // (1) 次の面へ進むボタン (明るく濁りなし)
            paintFill.color = Color.parseColor("#D0BCFF")
            canvas.drawRoundRect(btnClearNextStage, 10f * metricsDensity, 10f * metricsDensity, paintFill)

            paintText.textSize = 13.5f * metricsDensity
            paintText.color = Color.parseColor("#381E72")
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            val btnNext = "⚔️ 次の面へ進む"
            val btnNextWidth = paintText.measureText(btnNext)
            canvas.drawText(btnNext, btnClearNextStage.centerX() - btnNextWidth / 2f, btnClearNextStage.centerY() + 4.5f * metricsDensity, paintText)

            // (2) タイトルへ戻るボタン (落ち着いたグレー)
            paintFill.color = Color.parseColor("#49454F") 
            canvas.drawRoundRect(btnClearBackTitle, 10f * metricsDensity, 10f * metricsDensity, paintFill)

            paintText.textSize = 13.5f * metricsDensity
            paintText.color = Color.parseColor("#E6E1E5")
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            val btnBack = "🏰 タイトルへ戻る"
            val btnBackWidth = paintText.measureText(btnBack)
            canvas.drawText(btnBack, btnClearBackTitle.centerX() - btnBackWidth / 2f, btnClearBackTitle.centerY() + 4.5f * metricsDensity, paintText)
        } else {
            // セーブせずに進むボタン
            paintFill.color = Color.parseColor("#49454F")
            // The same rectangle is rebuilt from these numbers in onTouchEvent; both copies must
            // change together or taps and drawing drift apart.
            val dismissRect = RectF((width - 160f * metricsDensity) / 2f, height - 75f * metricsDensity, (width + 160f * metricsDensity) / 2f, height - 37f * metricsDensity)
            canvas.drawRoundRect(dismissRect, 10f * metricsDensity, 10f * metricsDensity, paintFill)

            paintText.textSize = 13.5f * metricsDensity
            paintText.color = Color.parseColor("#E6E1E5")
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            val btnDismiss = "セーブせずに進む"
            val btnDismissWidth = paintText.measureText(btnDismiss)
            canvas.drawText(btnDismiss, dismissRect.centerX() - btnDismissWidth / 2f, dismissRect.centerY() + 4.5f * metricsDensity, paintText)
        }
    }

    /**
     * Writes one slot (1..3) in a single editor and applies it asynchronously. From the clear
     * screen the stored stage is the next one (a stage above 19 wraps to 1), so loading resumes at
     * the new chapter; otherwise the current stage. Per-hero keys are written only for heroes
     * present in units, and deadUnitNames keeps fallen heroes out on load.
     */
    private fun saveGameToSlot(slot: Int) {
        val editor = prefs.edit()
        editor.putBoolean("slot_active_$slot", true)
        val saveStage = if (gameState == GameState.STAGE_CLEAR_SAVE) {
            if (currentStage < 20) currentStage + 1 else 1
        } else {
            currentStage
        }
        editor.putInt("slot_stage_$slot", saveStage)
        editor.putInt("slot_gold_$slot", gold)
        // Copies are stored because the editor may hold on to the passed set until the write
        // completes, and the live sets keep changing.
        editor.putStringSet("slot_dead_units_$slot", deadUnitNames.toSet())
        editor.putStringSet("slot_recruited_units_$slot", recruitedUnitNames.toSet())

        for (name in ALL_HERO_NAMES) {
            val u = units.find { it.name == name && it.isAlly }
            if (u != null) {
                editor.putInt("slot_unit_${slot}_${name}_level", u.level)
                editor.putInt("slot_unit_${slot}_${name}_exp", u.exp)
                editor.putInt("slot_unit_${slot}_${name}_maxHp", u.maxHp)
                editor.putInt("slot_unit_${slot}_${name}_hp", u.hp)
                editor.putInt("slot_unit_${slot}_${name}_str", u.str)
                editor.putInt("slot_unit_${slot}_${name}_magic", u.magic)
                editor.putInt("slot_unit_${slot}_${name}_skill", u.skill)
                editor.putInt("slot_unit_${slot}_${name}_speed", u.speed)
                editor.putInt("slot_unit_${slot}_${name}_def", u.def)
                editor.putString("slot_unit_${slot}_${name}_weaponType", u.weaponType.name)
                editor.putString("slot_unit_${slot}_${name}_weaponName", u.weaponName)
                editor.putInt("slot_unit_${slot}_${name}_weaponDurability", u.weaponDurability)
                editor.putInt("slot_unit_${slot}_${name}_maxDurability", u.maxDurability)
            }
        }
        editor.apply()
    }

    /**
     * Restores gold and the name sets, rebuilds the stored stage through startStageWithStory,
     * which opens its pre-battle dialogue, then overwrites each hero's stats from the slot with HP
     * at full. Last it clears the suspend flag so Continue cannot resume an older battle
     * afterwards.
     */
    private fun loadGameFromSlot(slot: Int) {
        val savedStage = prefs.getInt("slot_stage_$slot", 1)
        gold = prefs.getInt("slot_gold_$slot", 1500)
        deadUnitNames.clear()
        deadUnitNames.addAll(prefs.getStringSet("slot_dead_units_$slot", emptySet()) ?: emptySet())
        recruitedUnitNames.clear()
        recruitedUnitNames.addAll(prefs.getStringSet("slot_recruited_units_$slot", emptySet()) ?: emptySet())

        // ステージをロード
        startStageWithStory(savedStage)

        // 保存されたキャラのパラメータ上書き復元
        for (u in units) {
            if (u.isAlly && ALL_HERO_NAMES.contains(u.name)) {
                // The level key decides whether this hero has saved data at all; a hero without it
                // keeps its fresh template stats.
                if (prefs.contains("slot_unit_${slot}_${u.name}_level")) {
                    u.level = prefs.getInt("slot_unit_${slot}_${u.name}_level", u.level)
                    u.exp = prefs.getInt("slot_unit_${slot}_${u.name}_exp", u.exp)
                    u.maxHp = prefs.getInt("slot_unit_${slot}_${u.name}_maxHp", u.maxHp)
                    u.hp = u.maxHp // ステージ開始時は全快
                    u.str = prefs.getInt("slot_unit_${slot}_${u.name}_str", u.str)
                    u.magic = prefs.getInt("slot_unit_${slot}_${u.name}_magic", u.magic)
                    u.skill = prefs.getInt("slot_unit_${slot}_${u.name}_skill", u.skill)
                    u.speed = prefs.getInt("slot_unit_${slot}_${u.name}_speed", u.speed)
                    u.def = prefs.getInt("slot_unit_${slot}_${u.name}_def", u.def)
                    
                    val wTypeStr = prefs.getString("slot_unit_${slot}_${u.name}_weaponType", u.weaponType.name)
                    try { u.weaponType = WeaponType.valueOf(wTypeStr ?: u.weaponType.name) } catch(e: Exception) {}
                    u.weaponName = prefs.getString("slot_unit_${slot}_${u.name}_weaponName", u.weaponName) ?: u.weaponName
                    // Missing durability keys default to 40, the same as a newly bought weapon.
                    u.weaponDurability = prefs.getInt("slot_unit_${slot}_${u.name}_weaponDurability", 40)
                    u.maxDurability = prefs.getInt("slot_unit_${slot}_${u.name}_maxDurability", 40)
                }
            }
        }
        cursorX = 2; cursorY = 2; currentTurn = 1; isPlayerTurnState = true
        
        // スロットからのロード（コンティニュー相当）の場合も、中断用の一時保存データを消去して単一セーブ化
        deleteSuspendedGame()

        invalidate()
    }

    // 進行中の局面をすべてストレージに退避
    private fun saveSuspendedGame() {
        // Snapshot of the whole battle: every unit in units is written under its list index, and
        // suspend_unit_count says how many. The terrain is not stored because loadSuspendedGame
        // regenerates it from the stage seed.
        val editor = prefs.edit()
        editor.putBoolean("suspend_active", true)
        editor.putInt("suspend_stage", currentStage)
        editor.putInt("suspend_turn", currentTurn)
        editor.putInt("suspend_gold", gold)
        editor.putStringSet("suspend_dead_units", deadUnitNames.toSet())
        editor.putStringSet("suspend_recruited_units", recruitedUnitNames.toSet())
        
        // ユニット状態群を全件書き込み
        editor.putInt("suspend_unit_count", units.size)
        // Indexes past a smaller new count remain from older snapshots but are not read, since
        // loading stops at suspend_unit_count.
        for (i in units.indices) {
            val u = units[i]
            val prefix = "suspend_unit_$i"
            editor.putInt("${prefix}_id", u.id)
            editor.putString("${prefix}_name", u.name)
            editor.putBoolean("${prefix}_isAlly", u.isAlly)
            editor.putString("${prefix}_className", u.className)
            editor.putInt("${prefix}_level", u.level)
            editor.putInt("${prefix}_exp", u.exp)
            editor.putInt("${prefix}_hp", u.hp)
            editor.putInt("${prefix}_maxHp", u.maxHp)
            editor.putInt("${prefix}_str", u.str)
            editor.putInt("${prefix}_magic", u.magic)
            editor.putInt("${prefix}_skill", u.skill)
            editor.putInt("${prefix}_speed", u.speed)
            editor.putInt("${prefix}_def", u.def)
            editor.putInt("${prefix}_moveRange", u.moveRange)
            editor.putString("${prefix}_weaponType", u.weaponType.name)
            editor.putString("${prefix}_weaponName", u.weaponName)
            editor.putInt("${prefix}_weaponDurability", u.weaponDurability)
            editor.putInt("${prefix}_maxDurability", u.maxDurability)
            editor.putInt("${prefix}_mapX", u.mapX)
            editor.putInt("${prefix}_mapY", u.mapY)
            editor.putInt("${prefix}_minRange", u.minRange)
            editor.putInt("${prefix}_maxRange", u.maxRange)
            editor.putBoolean("${prefix}_isFinished", u.isFinished)
            editor.putBoolean("${prefix}_canBePersuaded", u.canBePersuaded)
            editor.putString("${prefix}_persuadeBy", u.persuadeBy)
        }
        editor.apply()
    }

    /**
     * Rebuilds the battle without initializeStage: it sets mapSize and viewportSize from the same
     * per-stage table, regenerates the terrain from the stage seed, and recreates each unit with
     * defaults for any missing key. It ends in PLAYER_SELECT with the cursor on リュカ when present.
     */
    private fun loadSuspendedGame() {
        if (!hasSuspendedGame()) return
        
        currentStage = prefs.getInt("suspend_stage", 1)
        currentTurn = prefs.getInt("suspend_turn", 1)
        gold = prefs.getInt("suspend_gold", 1500)
        
        deadUnitNames.clear()
        deadUnitNames.addAll(prefs.getStringSet("suspend_dead_units", emptySet()) ?: emptySet())
        
        recruitedUnitNames.clear()
        recruitedUnitNames.addAll(prefs.getStringSet("suspend_recruited_units", emptySet()) ?: emptySet())
        
        // Must match the table in initializeStage; otherwise the regenerated map would differ from
        // the one the saved positions were recorded on.
        mapSize = when (currentStage) { 1 -> 12; 2 -> 15; 3 -> 18; else -> 22 }
        viewportSize = if (currentStage == 1) 12 else 11
        // cellSize follows the same formula as onSizeChanged for the restored viewport, and only
        // once the view has a width.
        if (width > 0) cellSize = minOf(width * 0.98f, height * 0.58f) / viewportSize
        generateMapForStage(currentStage)
        
        units.clear()
        val count = prefs.getInt("suspend_unit_count", 0)
        for (i in 0 until count) {
            val key = "suspend_unit_$i"
            val id = prefs.getInt("${key}_id", i)
            val name = prefs.getString("${key}_name", "") ?: ""
            val isAlly = prefs.getBoolean("${key}_isAlly", true)
            val className = prefs.getString("${key}_className", "") ?: ""
            val level = prefs.getInt("${key}_level", 1)
            val exp = prefs.getInt("${key}_exp", 0)
            val hp = prefs.getInt("${key}_hp", 10)
            val maxHp = prefs.getInt("${key}_maxHp", 10)
            val str = prefs.getInt("${key}_str", 5)
            val magic = prefs.getInt("${key}_magic", 0)
            val skill = prefs.getInt("${key}_skill", 5)
            val speed = prefs.getInt("${key}_speed", 5)
            val def = prefs.getInt("${key}_def", 5)
            val moveRange = prefs.getInt("${key}_moveRange", 5)
            val wtStr = prefs.getString("${key}_weaponType", "NONE") ?: "NONE"
            val wt = try { WeaponType.valueOf(wtStr) } catch (e: Exception) { WeaponType.NONE }
            val wName = prefs.getString("${key}_weaponName", "") ?: ""
            val mapX = prefs.getInt("${key}_mapX", 0)
            val mapY = prefs.getInt("${key}_mapY", 0)
            val minRange = prefs.getInt("${key}_minRange", 1)
            val maxRange = prefs.getInt("${key}_maxRange", 1)
            val isFinished = prefs.getBoolean("${key}_isFinished", false)
            val canBePersuaded = prefs.getBoolean("${key}_canBePersuaded", false)
            val persuadeBy = prefs.getString("${key}_persuadeBy", "") ?: ""
            
            // Positional order must match UnitCharacter's constructor; durability lives outside
            // the constructor and is set just after.
            val u = UnitCharacter(
                id, name, isAlly, className, level, exp, hp, maxHp, 
                str, magic, skill, speed, def, moveRange, wt, wName, 
                mapX, mapY, minRange, maxRange, isFinished, canBePersuaded, persuadeBy
            )
            u.weaponDurability = prefs.getInt("${key}_weaponDurability", 40)
            u.maxDurability = prefs.getInt("${key}_maxDurability", 40)
            units.add(u)
        }
        
        val lucas = units.find { it.name == "リュカ" }
        if (lucas != null) {
            cursorX = lucas.mapX
            cursorY = lucas.mapY
        } else {
            cursorX = 2
            cursorY = 2
        }
        
        isPlayerTurnState = true
        gameState = GameState.PLAYER_SELECT
        selectedUnit = null 
    }
    
    private fun deleteSuspendedGame() {
        val editor = prefs.edit()
        // Only the flag is cleared; the other suspend keys stay until the next snapshot overwrites
        // them.
        editor.putBoolean("suspend_active", false)
        editor.apply()
    }

    private fun hasSuspendedGame(): Boolean {
        return prefs.getBoolean("suspend_active", false)
    }

    /**
     * Anchors the menu one tile right of the moved-to tile, flips it to the left when it would
     * pass the right edge, and lifts it when it would pass the bottom. Example: at density 3 the
     * menu is 360 px wide, so a start x of 900 px on a 1080 px screen flips left.
     */
    private fun drawActionMenu(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val menuW = 120f * density
        val menuH = menuOptions.size * (28f * density)
        
        val screenX = preMoveX - getCameraX()
        val screenY = preMoveY - getCameraY()

        val startX = mapLeft + (screenX + 1) * cellSize
        val startY = mapTop + screenY * cellSize

        var finalX = startX
        var finalY = startY

        if (finalX + menuW > width) {
            finalX = mapLeft + (screenX - 1) * cellSize - menuW
        }
        if (finalY + menuH > height) {
            finalY = (height - menuH - 10f * density)
        }

        val rect = RectF(finalX, finalY, finalX + menuW, finalY + menuH)
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(rect, 8f * density, 8f * density, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.0f * density
        canvas.drawRoundRect(rect, 8f * density, 8f * density, paintLine)

        paintText.color = 0xFFE6E1E5.toInt()
        paintText.textSize = 14.5f * density
        paintText.typeface = android.graphics.Typeface.MONOSPACE

        for (i in menuOptions.indices) {
            // Each option sits on a 28 dp row with its baseline 65% of the way down the row.
            val textY = finalY + (i + 0.65f) * (28f * density)
            if (i == menuSelectedIndex) {
                paintText.color = 0xFFD0BCFF.toInt() // 選択中
                paintText.typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD)
                canvas.drawText("▶", finalX + 8f * density, textY, paintText)
            } else {
                paintText.color = 0xFFCAC4D0.toInt()
                paintText.typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.NORMAL)
            }
            canvas.drawText(menuOptions[i], finalX + 28f * density, textY, paintText)
        }
    }

    /**
     * Renders the live BattleSession. The canvas is translated by the shake offsets for the whole
     * panel and restored at the end so later layers are not shifted. The attacker is on the left
     * and the defender on the right, including enemy attacks during the enemy phase.
     */
    private fun drawCombatOverlay(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val session = currentBattle ?: return

        // 戦闘背景の暗転
        paintFill.color = 0xCC020617.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        canvas.save()
        canvas.translate(session.screenShakeX, session.screenShakeY)

        // 戦闘中央ウィンドウのレイアウト
        val overlayW = width * 0.90f
        val overlayH = 210f * density
        val left = (width - overlayW) / 2
        val top = height * 0.16f

        val rect = RectF(left, top, left + overlayW, top + overlayH)
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(rect, 16f * density, 16f * density, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.5f * density
        canvas.drawRoundRect(rect, 16f * density, 16f * density, paintLine)

        val leftCent = left + overlayW * 0.25f
        val rightCent = left + overlayW * 0.75f

        // --- 攻撃側（左） ---
        // 名前・クラス名
        paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.textSize = 15.5f * density
        canvas.drawText(session.attacker.name, leftCent - paintText.measureText(session.attacker.name) / 2, top + 25f * density, paintText)

        paintText.typeface = android.graphics.Typeface.MONOSPACE
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.textSize = 11.5f * density
        val lCls = "${session.attacker.className} Lv:${session.attacker.level}"
        canvas.drawText(lCls, leftCent - paintText.measureText(lCls) / 2, top + 42f * density, paintText)

        // 顔AA（攻撃側）
        drawCharacterFace(canvas, session.attacker, leftCent, top + 75f * density, 22f * density, density)

        // ゲージ（HP）
        val barW = overlayW * 0.35f
        val barH = 5f * density
        val lBarLeft = leftCent - barW / 2
        paintFill.color = 0xFF1C1B1F.toInt() // ゲージの枠
        canvas.drawRect(lBarLeft, top + 112f * density, lBarLeft + barW, top + 112f * density + barH, paintFill)
        
        // Uses the session's running HP, which only copies back onto the units after the last
        // strike.
        val lRatio = session.attackerCurrentHp.toFloat() / session.attacker.maxHp
        paintFill.color = 0xFF22C55E.toInt() // 攻撃側は緑色ゲージ
        canvas.drawRect(lBarLeft, top + 112f * density, lBarLeft + barW * lRatio, top + 112f * density + barH, paintFill)

        // HP値テキスト
        paintText.textSize = 13.5f * density
        paintText.color = 0xFFE6E1E5.toInt()
        val lHpText = "HP ${session.attackerCurrentHp} / ${session.attacker.maxHp}"
        canvas.drawText(lHpText, leftCent - paintText.measureText(lHpText) / 2, top + 130f * density, paintText)

        // 連撃・攻撃・命中表示
        paintText.textSize = 12f * density
        paintText.color = 0xFFCAC4D0.toInt()
        val attStats = "攻撃:${session.attackerDmg}  命中:${session.attackerHit}%${if (session.attackerWillDouble) " (追撃x2)" else ""}"
        canvas.drawText(attStats, leftCent - paintText.measureText(attStats) / 2, top + 150f * density, paintText)

        // --- 防御側（右） ---
        // 名前・クラス名
        paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
        paintText.color = 0xFFF2B8B5.toInt()
        paintText.textSize = 15.5f * density
        canvas.drawText(session.defender.name, rightCent - paintText.measureText(session.defender.name) / 2, top + 25f * density, paintText)

        paintText.typeface = android.graphics.Typeface.MONOSPACE
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.textSize = 11.5f * density
        val rCls = "${session.defender.className} Lv:${session.defender.level}"
        canvas.drawText(rCls, rightCent - paintText.measureText(rCls) / 2, top + 42f * density, paintText)

        // 顔AA（防御側）
        drawCharacterFace(canvas, session.defender, rightCent, top + 75f * density, 22f * density, density)

        // ゲージ（HP）
        val rBarLeft = rightCent - barW / 2
        paintFill.color = 0xFF1C1B1F.toInt()
        canvas.drawRect(rBarLeft, top + 112f * density, rBarLeft + barW, top + 112f * density + barH, paintFill)
        
        val rRatio = session.defenderCurrentHp.toFloat() / session.defender.maxHp
        paintFill.color = 0xFFEF4444.toInt() // 防御側は赤色ゲージ
        canvas.drawRect(rBarLeft, top + 112f * density, rBarLeft + barW * rRatio, top + 112f * density + barH, paintFill)

        // HP値テキスト
        paintText.textSize = 13.5f * density
        paintText.color = 0xFFE6E1E5.toInt()
        val rHpText = "HP ${session.defenderCurrentHp} / ${session.defender.maxHp}"
        canvas.drawText(rHpText, rightCent - paintText.measureText(rHpText) / 2, top + 130f * density, paintText)

        // 反撃・命中表示
        paintText.textSize = 12f * density
        paintText.color = 0xFFCAC4D0.toInt()
        // Staff holders show that they cannot counter; other defenders that cannot counter show
        // damage 0 and hit 0, since BattleSession zeroes both.
        val defStats = if (session.defender.weaponType == WeaponType.STAFF) {
            "反撃不能"
        } else {
            "攻撃:${session.defenderDmg}  命中:${session.defenderHit}%${if (session.defenderWillDouble) " (追撃x2)" else ""}"
        }
        canvas.drawText(defStats, rightCent - paintText.measureText(defStats) / 2, top + 150f * density, paintText)

        // 戦闘ウィンドウ中央の縦線
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.0f * density
        canvas.drawLine(width / 2f, top + 20f * density, width / 2f, top + 155f * density, paintLine)

        // --- 武器相性（有利・不利）バッジ表示 ---
        val bW = 200f * density
        val bH = 18f * density
        val bLeft = (width - bW) / 2
        val bTop = top + 172f * density
        val bRect = RectF(bLeft, bTop, bLeft + bW, bTop + bH)

        paintFill.color = 0xFF381E72.toInt() // 暗紫色背景
        canvas.drawRoundRect(bRect, 9f * density, 9f * density, paintFill)

        paintText.textSize = 11.5f * density
        paintText.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        paintText.color = 0xFFD0BCFF.toInt() // 淡紫色

        // Badge shows the attacker's triangle bonus; the defender's counter uses the same numbers
        // with the opposite sign.
        val (pMight, pHit) = getTriangleBonus(session.attacker.weaponType, session.defender.weaponType)
        val bonusText = when {
            pMight > 0 -> "⚔️ 相性有利: 威力+$pMight / 命中率+$pHit%"
            pMight < 0 -> "🛡️ 相性不利: 威力$pMight / 命中率$pHit%"
            else -> "✨ 相性通常: すくみ影響なし"
        }
        canvas.drawText(bonusText, width / 2f - paintText.measureText(bonusText) / 2, bTop + 12f * density, paintText)

        // ダメージポップアップ演出 (浮き出るダメージテキスト)
        if (session.leftDmgFloat.isNotEmpty()) {
            paintText.textSize = 18f * density
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            paintText.color = 0xFFEF4444.toInt() // 赤色
            canvas.drawText(session.leftDmgFloat, leftCent, top + 54f * density, paintText)
        }
        if (session.rightDmgFloat.isNotEmpty()) {
            paintText.textSize = 18f * density
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            paintText.color = 0xFFEF4444.toInt() // 赤色
            canvas.drawText(session.rightDmgFloat, rightCent, top + 54f * density, paintText)
        }

        // 逐次ログの表示 (下部)
        paintFill.color = 0xFF1C1B1F.toInt()
        val logRect = RectF(left, top + overlayH + 6f * density, left + overlayW, top + overlayH + 65f * density)
        canvas.drawRoundRect(logRect, 8f * density, 8f * density, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.0f * density
        canvas.drawRoundRect(logRect, 8f * density, 8f * density, paintLine)

        paintText.color = 0xFFD0BCFF.toInt() // 淡紫色
        paintText.textSize = 9.5f * density
        paintText.typeface = android.graphics.Typeface.MONOSPACE
        var ly = logRect.top + 16f * density
        // Only the newest three log lines fit in the log box.
        for (i in maxOf(0, session.log.size - 3) until session.log.size) {
            canvas.drawText(session.log[i], logRect.left + 12f * density, ly, paintText)
            ly += 14f * density
        }

        canvas.restore()
    }

    /**
     * Shows levelUpUnit after triggerLevelUpDisplay has applied the gains; the left column is
     * rebuilt by subtracting 1 from each stat flagged in levelUpRises.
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
        // Shown as level − 1 to level because gainExp raised the level before this screen opened.
        val nameInfo = u.name + " (LV ${u.level - 1} ▶ ${u.level})"
        canvas.drawText(nameInfo, box.centerX() - paintText.measureText(nameInfo) / 2f, ry + 60f * d, paintText)

        val stats = listOf("最大HP", "力 / 魔", "技量", "速さ", "守備")
        // The second row shows magic for staff users and str for everyone else.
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
     * Lists shopItems with the selected row highlighted; the can't-equip note and red prices are
     * hints only, since the real checks run when A is pressed in handleButtonInput.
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
        val msgText = if (selU != null) "${selU.name} (${selU.className}) が購入します" else "カーソル位置の味方ユニットが購入します"
        paintText.textSize = 13f * d
        paintText.color = 0xFFE6E1E5.toInt()
        paintText.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(msgText, box.centerX() - paintText.measureText(msgText) / 2f, ry + 44f * d, paintText)

        var currentY = ry + 72f * d
        paintText.textSize = 13.5f * d

        for (i in shopItems.indices) {
            val item = shopItems[i]
            val isSelected = i == shopSelectedIndex

            if (isSelected) {
                paintFill.color = 0x22FFF176
                canvas.drawRect(rx + 10f * d, currentY - 16f * d, rx + wW - 10f * d, currentY + 6f * d, paintFill)

                paintText.color = 0xFFFFF176.toInt()
                paintText.typeface = Typeface.DEFAULT_BOLD
                canvas.drawText("▶", rx + 15f * d, currentY, paintText)
            } else {
                paintText.color = 0xFFE6E1E5.toInt()
                paintText.typeface = Typeface.MONOSPACE
            }

            // canEquipWeapon judges by class name, the same test the purchase applies.
            val equipNote = if (selU != null && !canEquipWeapon(selU.className, item.type)) " (装備不可)" else ""
            canvas.drawText("${item.name}$equipNote", rx + 30f * d, currentY, paintText)
            canvas.drawText("(威力+${item.statsBonus})", rx + 158f * d, currentY, paintText)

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

    /**
     * Any tap on this screen returns to the title (see onTouchEvent).
     */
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
        val msg = gameMessageText ?: return
        // Stops drawing once the timer has passed, even if the delayed clear in triggerNextMessage
        // has not run yet.
        if (currTime > gameMessageTimer) return

        val d = resources.displayMetrics.density
        val w = width.toFloat()

        // バナーは画面上部の中央に配置
        val boxW = w * 0.9f
        val boxH = 46f * d
        val rx = (w - boxW) / 2f
        // The banner sits at 88 dp, over the inspector strip below the status bar.
        val ry = 88f * d

        val bounds = RectF(rx, ry, rx + boxW, ry + boxH)

        // 影描画
        paintFill.color = 0x88000000.toInt()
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

        // Texts longer than 40 characters are cut to 38 plus an ellipsis so the banner stays on
        // one line; a 45-character message shows its first 38 characters and "...".
        val displayMsg = if (msg.length > 40) msg.substring(0, 38) + "..." else msg

        // 文字の左側に、ゴールドの宝石（菱型）アイコン
        val dotX = rx + 16f * d
        val dotY = ry + boxH / 2f
        val gemSize = 6.5f * d
        val path = Path().apply {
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

    // ---------------------------------------------------------
    // 画面描画時：ストーリーダイアログ・メイン画面
    // ---------------------------------------------------------
    private fun drawStoryDialogueScreen(canvas: Canvas) {
        val sw = width.toFloat()
        val density = resources.displayMetrics.density

        // 背景に暗めの半透明レイヤー
        paintFill.color = 0xD5121116.toInt()
        canvas.drawRect(0f, 0f, sw, height.toFloat(), paintFill)

        // Only the dimmed backdrop is drawn while the index lies outside the dialogue list.
        if (currentStoryIndex < 0 || currentStoryIndex >= storyDialogues.size) return

        val d = storyDialogues[currentStoryIndex]

        // 中央の会話パネル（コンテナ）
        val panelW = sw * 0.94f
        val panelH = 194f * density
        val panelX = (sw - panelW) / 2f
        // The panel is placed from mapTop, so it covers the map drawn underneath it.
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
        canvas.drawCircle(charCx, charCy, faceRadius + 2f * density, paintFill)

        // キャラ本体をマッキングしてダイアログ画面に中継
        val faceUnit = UnitCharacter(999, d.faceName, d.isLeft, "", 1, 0, 10, 10, 1, 1, 1, 1, 1, 1, WeaponType.SWORD, "", 0, 0)
        drawCharacterFace(canvas, faceUnit, charCx, charCy, faceRadius, density)

        // 会話名エリア
        val nameStr = d.speaker
        paintText.textSize = 16f * density
        paintText.typeface = Typeface.DEFAULT_BOLD
        paintText.color = 0xFFFFFFFF.toInt()
        val textW = paintText.measureText(nameStr)
        val nameBoxW = textW + 32f * density
        val nameBoxH = 30f * density
        val nameBoxX = if (d.isLeft) panelX + 12f * density else panelX + panelW - 12f * density - nameBoxW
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
        // Left speakers' text runs from beside the portrait to the panel's right padding; right
        // speakers' text runs from the left padding up to the portrait.
        val textStartX = if (d.isLeft) charCx + faceRadius + 15f * density else panelX + textPadding
        val textMaxWidth = if (d.isLeft) panelX + panelW - textPadding - textStartX else charCx - faceRadius - 15f * density - textStartX

        var foundTextSize = 16f * density
        var wrapLines = wrapTextForWidth(d.text, foundTextSize, textMaxWidth)

        // Shrinks the font when the wrap needs too many lines: more than four lines rewraps at
        // 13.5 dp, exactly four at 14.5 dp. Line spacing and the first baseline tighten only when
        // the final wrap still has more than four lines.
        if (wrapLines.size > 4) {
            foundTextSize = 13.5f * density
            wrapLines = wrapTextForWidth(d.text, foundTextSize, textMaxWidth)
        } else if (wrapLines.size > 3) {
            foundTextSize = 14.5f * density
            wrapLines = wrapTextForWidth(d.text, foundTextSize, textMaxWidth)
        }
        paintText.textSize = foundTextSize

        // 22 dp spacing for long texts, 26 dp otherwise.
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
        // Greedy per-character wrap that suits text without spaces: it keeps explicit newlines,
        // then breaks a paragraph just before the first character that would exceed maxWidth. The
        // paint's text size is borrowed for measuring and restored before returning. An empty
        // paragraph adds no line, and a character wider than maxWidth on its own gets an empty
        // line before it.
        val old = paintText.textSize
        paintText.textSize = size
        val lines = mutableListOf<String>()
        val paragraphs = text.split("\n")
        for (p in paragraphs) {
            var currentLine = ""
            for (char in p) {
                val nextLine = currentLine + char
                if (paintText.measureText(nextLine) > maxWidth) {
                    lines.add(currentLine)
                    currentLine = char.toString()
                } else {
                    currentLine = nextLine
                }
            }
            if (currentLine.isNotEmpty()) {
                lines.add(currentLine)
            }
        }
        paintText.textSize = old
        return lines
    }

    // ========================================================================
    // 【タッチイベント】全ボタンおよび画面エリアのタッチとドラッグを監視・制御
    // ========================================================================
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        try {
            // Only ACTION_DOWN is handled, so each touch acts once at finger-down and drags are
            // ignored. Handlers run in priority order: settings panel, story, title, slot select,
            // stage clear, end screens, level-up, status, middle buttons, map tap, then the pad.
            // Every path returns true so the view keeps the gesture.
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
                    // Any tap anywhere on the screen advances the dialogue.
                    advanceStoryDialogue()
                    return true
                }

                // --- タイトル画面のボタンタッチ処理 ---
                if (gameState == GameState.TITLE) {
                    // New game resets gold and counters, builds stage 1 with its opening dialogue,
                    // then replaces the suspend record with this fresh state.
                    if (titleBtnNewGame.contains(tx, ty)) {
                        isSaveCompletedThisStage = false
                        gold = 1500
                        cursorX = 2
                        cursorY = 2
                        currentTurn = 1
                        isPlayerTurnState = true
                        startStageWithStory(1)
                        deleteSuspendedGame()
                        // The save sets suspend_active again right after the delete, so Continue
                        // would resume this new run.
                        saveSuspendedGame()
                        showGameMessage("新たな王国奪還への旅が始まります...")
                        return true
                    }
                    // Continue ignores taps when no suspend record exists, matching its dimmed
                    // drawing.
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
                        // Slot rectangles are indexed from 0, but stored slot numbers run from 1.
                        if (slotRects[i].contains(tx, ty)) {
                            val slot = i + 1
                            val active = prefs.getBoolean("slot_active_$slot", false)
                            if (active) {
                                loadGameFromSlot(slot)
                                showGameMessage("スロット $slot のセーブデータから再開！")
                            } else {
                                // An empty slot starts a new game and immediately writes stage 1
                                // into that slot.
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
                        // Same rectangle as the skip button drawn by drawStageClearSaveScreen.
                        val skipRect = RectF(
                            (width - (160 * density)) / 2f, height - (75 * density),
                            (width + (160 * density)) / 2f, height - (37 * density)
                        )
                        if (skipRect.contains(tx, ty)) {
                            isSaveCompletedThisStage = false
                            val nextStage = if (currentStage < 20) currentStage + 1 else 1
                            startStageWithStory(nextStage)
                            selectedUnit = null
                            deleteSuspendedGame()
                            saveSuspendedGame()
                            // startStageWithStory has already advanced currentStage, so the
                            // message names the new chapter.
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
                            // Like the game-over path, returning to the title drops all units.
                            units.clear()
                            gameState = GameState.TITLE
                            selectedUnit = null
                            return true
                        }
                    }
                    return true
                }

                // --- ゲームオーバー／勝利画面のタッチ処理 ---
                if (gameState == GameState.GAME_OVER || gameState == GameState.GAME_WIN) {
                    // With units emptied, a later new game rebuilds stage 1 from templates only,
                    // since initializeStage finds no one to carry over.
                    units.clear()
                    isPlayerTurnState = true
                    gameState = GameState.TITLE
                    invalidate()
                    return true
                }

                // --- レベルアップ結果の確認タッチ処理 ---
                if (gameState == GameState.LEVEL_UP_SCREEN) {
                    // Closing the level-up screen ends the action like any battle: stage clear,
                    // defeat, or the unit is finished and the turn may end.
                    verifyBattleConditions()
                    return true
                }

                // --- ステータス画面のタッチ処理 ---
                if (gameState == GameState.CHARACTER_STATUS) {
                    // Any tap closes the status screen.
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
                        // Converts the touch to a viewport cell and adds the camera offset to get
                        // the map tile; tapping the tile already under the cursor acts like
                        // pressing A, so a second tap confirms.
                        val xOnMap = ((tx - mapLeft) / cellSize).toInt()
                        val yOnMap = ((ty - mapTop) / cellSize).toInt()

                        if (xOnMap >= 0 && xOnMap < viewportSize && yOnMap >= 0 && yOnMap < viewportSize) {
                            val targetX = getCameraX() + xOnMap
                            val targetY = getCameraY() + yOnMap
                            if (targetX >= 0 && targetX < mapSize && targetY >= 0 && targetY < mapSize) {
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
                // Ending the turn by hand is only possible from PLAYER_SELECT; otherwise the enemy
                // phase starts by itself once every ally is finished.
                if (btnTurnEnd.contains(tx, ty) && gameState == GameState.PLAYER_SELECT && isPlayerTurnState) {
                    triggerEnemyTurnMain()
                    return true
                }
            }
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
        if (!isPlayerTurnState) return

        // The same four buttons mean different things by state: move the map cursor, cycle through
        // targets, or move a menu highlight.
        when (gameState) {
            GameState.PLAYER_SELECT, GameState.PLAYER_MOVE_HIGHLIGHT -> {
                val nextX = cursorX + dx
                val nextY = cursorY + dy
                // Only the map bounds are checked, so the cursor can rest on the wall ring at 0
                // and mapSize − 1.
                if (nextX >= 0 && nextX < mapSize && nextY >= 0 && nextY < mapSize) {
                    cursorX = nextX
                    cursorY = nextY
                }
            }
            GameState.PLAYER_TARGET_SELECT -> {
                if (targetableTiles.isNotEmpty()) {
                    val currIdx = targetableTiles.indexOf(Pair(cursorX, cursorY))
                    val safeIdx = if (currIdx == -1) 0 else currIdx
                    // Targets form a ring: up and left step back, down and right step forward, and
                    // adding size before the modulo keeps the index non-negative. Example: 3
                    // targets at index 0, up gives (0 − 1 + 3) % 3 = 2. A cursor that is not on a
                    // target restarts from index 0.
                    val nextIdx = (safeIdx + dy + dx + targetableTiles.size) % targetableTiles.size
                    cursorX = targetableTiles[nextIdx].first
                    cursorY = targetableTiles[nextIdx].second
                }
            }
            GameState.PLAYER_ACTION_MENU -> {
                if (menuOptions.isNotEmpty()) {
                    // Menus wrap around; only dy is used, so left and right do nothing here.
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

    /**
     * A drives the command flow PLAYER_SELECT → PLAYER_MOVE_HIGHLIGHT → PLAYER_ACTION_MENU →
     * PLAYER_TARGET_SELECT or SHOP_MENU, each step setting the state the next press reads; B goes
     * to cancelCurrentSelectionAction. Both are ignored during the enemy phase.
     */
    private fun handleButtonInput(isA: Boolean) {
        if (!isPlayerTurnState) return

        if (isA) {
            // A Button Action
            when (gameState) {
                GameState.PLAYER_SELECT -> {
                    val clickedUnit = getUnitAt(cursorX, cursorY)
                    // Only unfinished allies can be picked; the pre-move tile is saved so B can
                    // undo the move later.
                    if (clickedUnit != null && clickedUnit.isAlly && !clickedUnit.isFinished) {
                        selectedUnit = clickedUnit
                        originalXBeforeMove = clickedUnit.mapX
                        originalYBeforeMove = clickedUnit.mapY
                        gameState = GameState.PLAYER_MOVE_HIGHLIGHT
                        highlightedTiles = getMoveRangeTiles(clickedUnit)
                    }
                }
                GameState.PLAYER_MOVE_HIGHLIGHT -> {
                    val unit = selectedUnit ?: return
                    // Moves are accepted only onto highlighted tiles; the unit moves at once, and
                    // B in the action menu can still send it back.
                    if (highlightedTiles.contains(Pair(cursorX, cursorY))) {
                        preMoveX = cursorX
                        preMoveY = cursorY
                        unit.mapX = preMoveX
                        unit.mapY = preMoveY
                        
                        // Rebuilds the options from the new tile: talk if the named ally ends next
                        // to a persuadable enemy, shop on a shop tile, seize only for リュカ on the
                        // castle, heal or attack when any target is in weapon range, and wait
                        // always last.
                        menuOptions.clear()
                        val persuadeTargets = units.filter { !it.isAlly && it.canBePersuaded && it.persuadeBy == unit.name && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) == 1 }
                        if (persuadeTargets.isNotEmpty()) {
                            menuOptions.add("話す")
                        }
                        
                        if (getTerrainAt(preMoveX, preMoveY) == TerrainType.SHOP) {
                            menuOptions.add("武器店")
                        }
                        if (getTerrainAt(preMoveX, preMoveY) == TerrainType.CASTLE && unit.name == "リュカ") {
                            menuOptions.add("制圧")
                        }
                        if (unit.weaponType == WeaponType.STAFF) {
                            // Distance is measured from the moved-to tile and must lie within
                            // minRange..maxRange; with minRange 1 the healer does not count
                            // itself.
                            val healTargets = units.filter { it.isAlly && it.hp < it.maxHp && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            if (healTargets.isNotEmpty()) {
                                menuOptions.add("回復")
                            }
                        } else {
                            // Any enemy in range counts, persuadable ones included.
                            val attackTargets = units.filter { !it.isAlly && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            if (attackTargets.isNotEmpty()) {
                                menuOptions.add("こうげき")
                            }
                        }
                        menuOptions.add("たいき")
                        
                        menuSelectedIndex = 0
                        gameState = GameState.PLAYER_ACTION_MENU
                    }
                }
                GameState.PLAYER_ACTION_MENU -> {
                    // menuSelectedIndex is reset to 0 each time the menu is rebuilt, and the list
                    // always ends with the wait option, so the index points at an entry.
                    val selectedOption = menuOptions[menuSelectedIndex]
                    val unit = selectedUnit ?: return
                    when (selectedOption) {
                        "話す" -> {
                            val target = units.find { !it.isAlly && it.canBePersuaded && it.persuadeBy == unit.name && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) == 1 }
                            if (target != null) {
                                // Switch factions immediately
                                target.isAlly = true
                                target.isFinished = false
                                target.canBePersuaded = false
                                // Recorded now, so a stage-clear slot save keeps the recruit.
                                recruitedUnitNames.add(target.name)
                                
                                // Load the persuasion dialogue
                                storyDialogues.clear()
                                currentStoryIndex = 0
                                // Flags the talk so advanceStoryDialogue returns to PLAYER_SELECT
                                // instead of starting or ending a stage when it finishes.
                                isMidBattleDialogue = true
                                storyIsPreStage = false
                                // The script is chosen by the recruit's name; every name other
                                // than アネット gets the second script.
                                if (target.name == "アネット") {
                                    storyDialogues.add(DialogueLine("リュカ", "アネット、君の眼は迷いに曇っている。\n無辜の民を苦しめる帝国の駒となるのが、君の望みなのか？", true, "リュカ"))
                                    storyDialogues.add(DialogueLine("アネット", "王子…！ 私は…本当は誰も傷つけたくはありません。\n敵対すれば家族の安全が保障されず、苦しんでいました…", false, "アネット"))
                                    storyDialogues.add(DialogueLine("リュカ", "悲しみの連鎖はここで断ち切る。私が必ず約束しよう。\n君の家族は同盟軍の力で救い出す。共に立ち上がろう！", true, "リュカ"))
                                    storyDialogues.add(DialogueLine("アネット", "その凛々しき瞳、信じます！ 天馬の翼を王都奪還のために…\nアネット、同盟の風となりてリュカ王子に馳せ参じます！", false, "アネット"))
                                } else {
                                    storyDialogues.add(DialogueLine("マリア", "アレン！お願い、どうか剣を下ろして目を覚まして！\nどうして帝国の非道な略奪に手を貸しているの！？", true, "マリア"))
                                    storyDialogues.add(DialogueLine("アレン", "マリア…！俺だってこんなことはしたくない！\nだが、人質となった師や仲間を救うにはこうするしか…", false, "アレン"))
                                    storyDialogues.add(DialogueLine("マリア", "一人で苦しまないで！私たちは王国の希望の光。\n私があなたの傷を癒やし、その重荷を共に背負います！", true, "マリア"))
                                    storyDialogues.add(DialogueLine("アレン", "マリア、お前のまっすぐな光に射抜かれたよ…\n俺の負けだ。今日から俺の剣は、お前と王国の復興に捧げる！", false, "アレン"))
                                }
                                gameState = GameState.STORY_DIALOGUE
                                invalidate()
                            } else {
                                unit.isFinished = true
                                gameState = GameState.PLAYER_SELECT
                                selectedUnit = null
                                checkEndTurnAllActive()
                            }
                        }
                        "こうげき" -> {
                            // Targets are filtered again from the current units, and the cursor
                            // jumps to the first one so a second A confirms at once.
                            val targets = units.filter { !it.isAlly && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            targetableTiles = targets.map { Pair(it.mapX, it.mapY) }
                            if (targetableTiles.isNotEmpty()) {
                                cursorX = targetableTiles[0].first
                                cursorY = targetableTiles[0].second
                                gameState = GameState.PLAYER_TARGET_SELECT
                            }
                        }
                        "回復" -> {
                            val available = units.filter { it.isAlly && it.hp < it.maxHp && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            targetableTiles = available.map { Pair(it.mapX, it.mapY) }
                            if (targetableTiles.isNotEmpty()) {
                                cursorX = targetableTiles[0].first
                                cursorY = targetableTiles[0].second
                                gameState = GameState.PLAYER_TARGET_SELECT
                            }
                        }
                        "武器店" -> {
                            shopSelectedIndex = 0
                            gameState = GameState.SHOP_MENU
                        }
                        "制圧" -> {
                            // Seizing the castle clears the stage without defeating the remaining
                            // enemies: the suspend record is dropped and the post-stage dialogue
                            // runs, which then leads to the clear reward and save screen.
                            deleteSuspendedGame()
                            setupStoryDialogue(currentStage, false)
                            gameState = GameState.STORY_DIALOGUE
                            selectedUnit = null
                        }
                        "たいき" -> {
                            // Waiting only ends the unit's action; the turn ends automatically
                            // once every ally has done so.
                            unit.isFinished = true
                            gameState = GameState.PLAYER_SELECT
                            selectedUnit = null
                            checkEndTurnAllActive()
                        }
                    }
                }
                GameState.PLAYER_TARGET_SELECT -> {
                    val unit = selectedUnit ?: return
                    // A tap can put the cursor on any cell, so only a listed target is acted on.
                    if (!targetableTiles.contains(Pair(cursorX, cursorY))) return
                    if (unit.weaponType == WeaponType.STAFF) {
                        val targetUnit = getUnitAt(cursorX, cursorY)
                        if (targetUnit != null && targetUnit.isAlly && targetUnit.hp < targetUnit.maxHp) {
                            // Heal amount is 10 + magic, capped at maxHp. Example: magic 5 heals
                            // 15, so a unit at 8 of 16 HP goes back to 16.
                            val healAmt = 10 + unit.magic
                            targetUnit.hp = min(targetUnit.maxHp, targetUnit.hp + healAmt)
                            unit.isFinished = true
                            consumeWeaponDurability(unit)
                            showGameMessage("${targetUnit.name}を回復！(+${healAmt}HP)")
                            // A heal grants 25 exp; on a level-up the level-up screen takes over,
                            // and closing it finishes the action.
                            if (unit.gainExp(25)) {
                                triggerLevelUpDisplay(unit)
                            } else {
                                gameState = GameState.PLAYER_SELECT
                                selectedUnit = null
                                checkEndTurnAllActive()
                            }
                        }
                    } else {
                        val attackTarget = getUnitAt(cursorX, cursorY)
                        if (attackTarget != null && !attackTarget.isAlly) {
                            // startBattleSimulation switches to COMBAT_ANIMATION and finishes the
                            // action asynchronously when the fight ends.
                            startBattleSimulation(unit, attackTarget)
                        }
                    }
                }
                GameState.SHOP_MENU -> {
                    val unit = selectedUnit ?: return
                    // Buying replaces the current weapon outright with 40 uses, sets the range by
                    // type, and adds the item's bonus to str, or magic for staves; the unit's
                    // action then ends.
                    val shopItem = shopItems[shopSelectedIndex]
                    if (canEquipWeapon(unit.className, shopItem.type)) {
                        if (gold >= shopItem.cost) {
                            gold -= shopItem.cost
                            unit.weaponType = shopItem.type
                            unit.weaponName = shopItem.name
                            unit.weaponDurability = 40
                            unit.maxDurability = 40
                            when (shopItem.type) {
                                // Ranges are set by type: bows become 2..2, magic uses 1 up to the
                                // item's range, everything else 1..1.
                                WeaponType.BOW -> { unit.minRange = 2; unit.maxRange = 2 }
                                WeaponType.MAGIC -> { unit.minRange = 1; unit.maxRange = shopItem.range }
                                WeaponType.STAFF -> { unit.minRange = 1; unit.maxRange = 1 }
                                else -> { unit.minRange = 1; unit.maxRange = 1 }
                            }
                            
                            // The bonus is added to the stat itself, so it stays and stacks with
                            // later purchases. Example: str 7 after てつのけん (+3) and then はがねのけん
                            // (+6) ends at 16.
                            if (shopItem.type == WeaponType.STAFF) unit.magic += shopItem.statsBonus else unit.str += shopItem.statsBonus
                            showGameMessage("${unit.name}は${shopItem.name}を購入・装備！(威力+${shopItem.statsBonus})")
                            // Buying uses up the unit's action, like waiting.
                            unit.isFinished = true
                            gameState = GameState.PLAYER_SELECT
                            selectedUnit = null
                            checkEndTurnAllActive()
                        } else showGameMessage("ゴールドが足りません！", isError = true)
                    } else showGameMessage("この武器は装備できません！", isError = true)
                }
                GameState.CHARACTER_STATUS -> {
                    gameState = GameState.PLAYER_SELECT
                    selectedUnit = null
                }
                else -> {}
            }
        } else {
            // B Button Cancel Action
            cancelCurrentSelectionAction()
        }
    }

    /**
     * Class-name table; unlisted class names may use anything except a staff. Example: ドラゴンナイト is
     * not listed, so it may buy bows or magic.
     */
    private fun canEquipWeapon(className: String, weaponType: WeaponType): Boolean {
        return when (className) {
            "アーチャー", "弓兵" -> weaponType == WeaponType.BOW
            "傭兵", "剣士", "ロード", "君主" -> weaponType == WeaponType.SWORD
            "将軍", "アーマーナイト", "騎士", "ペガサスナイト", "天馬騎士", "ソシアルナイト" -> weaponType == WeaponType.LANCE || weaponType == WeaponType.SWORD
            "魔術師", "魔道士" -> weaponType == WeaponType.MAGIC
            "シスター" -> weaponType == WeaponType.STAFF
            else -> weaponType != WeaponType.STAFF || className == "シスター"
        }
    }

    /**
     * B steps back one stage: action menu undoes the move and returns to move selection, move
     * selection deselects, shop returns to the action menu, status closes. In PLAYER_SELECT, B on
     * any unit opens its status screen.
     */
    private fun cancelCurrentSelectionAction() {
        when (gameState) {
            GameState.PLAYER_ACTION_MENU -> {
                val unit = selectedUnit ?: return
                unit.mapX = originalXBeforeMove
                unit.mapY = originalYBeforeMove
                cursorX = originalXBeforeMove
                cursorY = originalYBeforeMove
                // highlightedTiles is kept from before and still matches, since the unit is back
                // on the tile it was computed from.
                gameState = GameState.PLAYER_MOVE_HIGHLIGHT
            }
            GameState.PLAYER_MOVE_HIGHLIGHT -> {
                selectedUnit = null
                gameState = GameState.PLAYER_SELECT
            }
            GameState.SHOP_MENU -> {
                gameState = GameState.PLAYER_ACTION_MENU
            }
            GameState.CHARACTER_STATUS -> {
                selectedUnit = null
                gameState = GameState.PLAYER_SELECT
            }
            GameState.PLAYER_SELECT -> {
                val targetUnit = getUnitAt(cursorX, cursorY)
                if (targetUnit != null) {
                    selectedUnit = targetUnit
                    gameState = GameState.CHARACTER_STATUS
                }
            }
            else -> {}
        }
    }

    /**
     * Fast combat cuts every scripted pause to 30%: 1000 ms becomes 300 ms.
     */
    private suspend fun delayForCombat(ms: Long) {
        val factor = if (settingsFastCombat) 0.3f else 1.0f
        delay((ms * factor).toLong())
    }

    /**
     * One use per strike or heal; at 0 the weapon becomes NONE, after which no more uses are
     * counted.
     */
    private fun consumeWeaponDurability(unit: UnitCharacter) {
        if (unit.weaponType == WeaponType.NONE) return
        unit.weaponDurability = maxOf(0, unit.weaponDurability - 1)
        if (unit.weaponDurability == 0) {
            val oldWep = unit.weaponName
            unit.weaponType = WeaponType.NONE
            unit.weaponName = "壊れた武器"
            showGameMessage("${unit.name}の${oldWep}が壊れました！")
        }
    }

    /**
     * Stats are fixed once when the BattleSession is created. The coroutine then plays up to four
     * strikes in order with pauses for the overlay, writes the final HP back, resolves deaths,
     * gold and exp, and ends in a level-up, game over or verifyBattleConditions. The enemy phase
     * waits by polling gameState.
     */
    private fun startBattleSimulation(attacker: UnitCharacter, defender: UnitCharacter) {
        currentBattle = BattleSession(attacker, defender)
        gameState = GameState.COMBAT_ANIMATION

        // Attack, counter, then each side's follow-up strike, and finally the outcome.
        scope.launch {
            val session = currentBattle ?: return@launch
            delayForCombat(500L)

            session.showState = 1
            session.log.add("${attacker.name}の ${attacker.weaponName} 攻撃！")
            consumeWeaponDurability(attacker)

            // nextInt(100) yields 0..99, so a hit chance of 85 succeeds on 85 of the 100 values
            // and 100 always hits.
            val attackHits = rand.nextInt(100) < session.attackerHit
            if (attackHits) {
                // Damage goes to the session's HP copy only; the units keep their old hp until the
                // write-back below.
                session.defenderCurrentHp = Math.max(0, session.defenderCurrentHp - session.attackerDmg)
                session.rightDmgFloat = "-${session.attackerDmg}"
                session.log.add("${defender.name}に ${session.attackerDmg}ダメージ！")
                triggerShake(8f)
            } else {
                session.rightDmgFloat = "ミス！"
                session.log.add("攻撃は外れた。")
            }
            delayForCombat(1000L)

            // Floating texts are cleared between strikes so each popup lasts one pause.
            session.leftDmgFloat = ""
            session.rightDmgFloat = ""

            // Only a defender the session lets counter (in range, no staff) counters, and a
            // defeated defender cannot counter.
            if (session.defenderCurrentHp > 0 && defender.weaponType != WeaponType.STAFF && session.defenderHit > 0) {
                session.showState = 2
                session.log.add("${defender.name}の 反撃！")
                consumeWeaponDurability(defender)

                val counterHits = rand.nextInt(100) < session.defenderHit
                if (counterHits) {
                    session.attackerCurrentHp = Math.max(0, session.attackerCurrentHp - session.defenderDmg)
                    session.leftDmgFloat = "-${session.defenderDmg}"
                    session.log.add("${attacker.name}に ${session.defenderDmg}ダメージ！")
                    triggerShake(8f)
                } else {
                    session.leftDmgFloat = "ミス！"
                    session.log.add("反撃は外れた。")
                }
                delayForCombat(1000L)
            }

            session.leftDmgFloat = ""
            session.rightDmgFloat = ""

            // A follow-up needs both sides alive and a speed lead of 4 or more, fixed at session
            // creation. Example: speed 9 against 5 doubles; 8 against 5 does not.
            if (session.attackerCurrentHp > 0 && session.defenderCurrentHp > 0 && session.attackerWillDouble) {
                session.showState = 3
                session.log.add("${attacker.name}の 追撃！")
                consumeWeaponDurability(attacker)
                val followUpHits = rand.nextInt(100) < session.attackerHit
                if (followUpHits) {
                    session.defenderCurrentHp = Math.max(0, session.defenderCurrentHp - session.attackerDmg)
                    session.rightDmgFloat = "-${session.attackerDmg}"
                    session.log.add("${defender.name}に ${session.attackerDmg}ダメージ！")
                    triggerShake(8f)
                } else {
                    session.rightDmgFloat = "ミス！"
                    session.log.add("追撃は外れた。")
                }
                delayForCombat(1000L)
            }

            session.leftDmgFloat = ""
            session.rightDmgFloat = ""

            // The defender's follow-up uses the same rule, but only when it could counter at all.
            if (session.attackerCurrentHp > 0 && session.defenderCurrentHp > 0 && session.defenderWillDouble) {
                session.showState = 3
                session.log.add("${defender.name}の 追撃反撃！")
                consumeWeaponDurability(defender)
                val counterFollowUpHits = rand.nextInt(100) < session.defenderHit
                if (counterFollowUpHits) {
                    session.attackerCurrentHp = Math.max(0, session.attackerCurrentHp - session.defenderDmg)
                    session.leftDmgFloat = "-${session.defenderDmg}"
                    session.log.add("${attacker.name}に ${session.defenderDmg}ダメージ！")
                    triggerShake(8f)
                } else {
                    session.leftDmgFloat = "ミス！"
                    session.log.add("追撃反撃は外れた。")
                }
                delayForCombat(1000L)
            }

            session.leftDmgFloat = ""
            session.rightDmgFloat = ""

            // Write-back point: from here on the units reflect the fight.
            attacker.hp = session.attackerCurrentHp
            defender.hp = session.defenderCurrentHp

            // Losing リュカ on either side ends the game at once, after removing the unit and before
            // any exp is granted.
            if (attacker.name == "リュカ" && attacker.hp <= 0) {
                units.removeAll { it === attacker }
                session.log.add("主人公リュカは力尽きた...")
                delayForCombat(1500L)
                deleteSuspendedGame()
                gameState = GameState.GAME_OVER
                return@launch
            }

            if (defender.name == "リュカ" && defender.hp <= 0) {
                units.removeAll { it === defender }
                session.log.add("主人公リュカは力尽きた...")
                delayForCombat(1500L)
                deleteSuspendedGame()
                gameState = GameState.GAME_OVER
                return@launch
            }

            if (defender.hp <= 0) {
                // A fallen ally, or any unit with a hero name, is recorded so later stages and
                // saves leave it out; soldiers and bosses are simply removed.
                if (defender.isAlly || ALL_HERO_NAMES.contains(defender.name)) deadUnitNames.add(defender.name)
                units.removeAll { it === defender }
                session.log.add("${defender.name}を撃破した！")
                if (attacker.isAlly) {
                    // 300 gold per kill made by an ally; kills by enemies give none.
                    gold += 300
                    session.log.add("帝国兵の軍資金 300Gを奪取！")
                }
                val levelDiff = attacker.level - defender.level
                // Kill exp is max(10, 35 − 3 × levelDiff) + 30. Example: level 3 defeating level 5
                // gives 35 + 6 + 30 = 71; level 10 defeating level 2 gives max(10, 11) + 30 = 41.
                val gainedExp = Math.max(10, 35 - (levelDiff * 3)) + 30
                session.log.add("${attacker.name}は ${gainedExp}EXP 獲得。")
                delayForCombat(1500L)
                val leveledUp = attacker.gainExp(gainedExp)
                // Enemies gain exp too, but only an ally gets the level-up screen, so an enemy
                // that levels gains the level without stat rises.
                if (leveledUp && attacker.isAlly) {
                    triggerLevelUpDisplay(attacker)
                    return@launch
                }
            } else if (attacker.hp <= 0) {
                if (attacker.isAlly || ALL_HERO_NAMES.contains(attacker.name)) deadUnitNames.add(attacker.name)
                units.removeAll { it === attacker }
                session.log.add("${attacker.name}は倒れた...")
                delayForCombat(1500L)
            } else {
                val levelDiff = attacker.level - defender.level
                // When both survive, exp is max(5, 15 − 2 × levelDiff). Example: equal levels give
                // 15; five levels above the target gives 5.
                val gainedExp = Math.max(5, 15 - (levelDiff * 2))
                session.log.add("${attacker.name}は ${gainedExp}EXP 獲得。")
                delayForCombat(1200L)
                val leveledUp = attacker.gainExp(gainedExp)
                if (leveledUp && attacker.isAlly) {
                    triggerLevelUpDisplay(attacker)
                    return@launch
                }
            }
            // Only the attacker gains exp from a fight.
            verifyBattleConditions()
        }
    }

    /**
     * Runs the enemy phase as a coroutine; the guard flag stops a second call from starting
     * another phase while one runs. Each unfinished enemy attacks an ally already in range,
     * otherwise a non-boss steps towards the nearest ally within 6 tiles and attacks if that
     * brings one in range. Forts then heal, and control returns to the player.
     */
    private fun triggerEnemyTurnMain() {
        if (isEnemyPhaseRunning) return
        isEnemyPhaseRunning = true
        // Clearing the turn flag first blocks the player's input handlers for the whole phase.
        isPlayerTurnState = false
        
        scope.launch {
            try {
                showGameMessage("帝国軍フェーズ開始", 1500L)
                delayForCombat(800L)
                // A snapshot list: enemies killed earlier in this phase remain in it, hence the hp
                // and contains checks below.
                val enemyRunList = units.filter { !it.isAlly && !it.isFinished }
                for (enemy in enemyRunList) {
                    if (enemy.hp <= 0 || !units.contains(enemy)) continue
                    // Stops moving further enemies once a fight has ended the game.
                    if (gameState == GameState.GAME_OVER || gameState == GameState.GAME_WIN) break
                    
                    // The cursor follows each acting enemy so the camera scrolls to it, and the
                    // pauses let the player see each move.
                    cursorX = enemy.mapX
                    cursorY = enemy.mapY
                    delayForCombat(600L)
                    
                    val targetAlly = checkAITargets(enemy)
                    if (targetAlly != null) {
                        cursorX = targetAlly.mapX
                        cursorY = targetAlly.mapY
                        delayForCombat(500L)
                        startBattleSimulation(enemy, targetAlly)
                        // Polls every 100 ms until the fight's states have ended before the next
                        // enemy acts.
                        while (gameState == GameState.COMBAT_ANIMATION || gameState == GameState.LEVEL_UP_SCREEN) {
                            delay(100)
                        }
                    } else {
                        val isBoss = listOf(
                            "将軍ヴァルク", "中隊長ゼーレ", "騎士ゼクス", "守護教術師ガラム", "衛兵特尉バルト", 
                            "烈火の将ベスビオ", "古城の主ロドヴィック", "橋頭堡指揮官ガイル", "砂漠の毒蠍ザード", "墓碑の神官ルガディス",
                            "雷鳴の主ヴァルター", "氷壁の王アルリック", "強襲特科長バルドル", "外郭の守護兵ドレイク", "王宮近衛長オルランド",
                            "空中宮殿の魔導カローン", "暗黒魔石の使徒ネガル"
                        ).contains(enemy.name)
                        // Bosses never move, attacking only allies that come into range of the
                        // castle tile. The list above must name every boss returned by
                        // getBossDetailsForStage, or that boss would advance like a soldier.
                        if (!isBoss) {
                            // Nearest ally by Manhattan distance, ignoring walls and terrain.
                            val closestAlly = units.filter { it.isAlly }.minByOrNull { abs(it.mapX - enemy.mapX) + abs(it.mapY - enemy.mapY) }
                            if (closestAlly != null) {
                                val dist = abs(closestAlly.mapX - enemy.mapX) + abs(closestAlly.mapY - enemy.mapY)
                                // Only advance towards allies within six tiles
                                if (dist <= 6) {
                                    val nextStep = findNextAIStepTowards(enemy, closestAlly)
                                    if (nextStep != null) {
                                        enemy.mapX = nextStep.first
                                        enemy.mapY = nextStep.second
                                        cursorX = enemy.mapX
                                        cursorY = enemy.mapY
                                        delayForCombat(500L)
                                        val secTarget = checkAITargets(enemy)
                                        if (secTarget != null) {
                                            cursorX = secTarget.mapX
                                            cursorY = secTarget.mapY
                                            delayForCombat(400L)
                                            startBattleSimulation(enemy, secTarget)
                                            while (gameState == GameState.COMBAT_ANIMATION || gameState == GameState.LEVEL_UP_SCREEN) {
                                                delay(100)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Marked finished even if it did nothing; the finally block resets every unit
                    // for the next player turn.
                    enemy.isFinished = true
                }

                // 施設自動回復ロジック
                if (gameState != GameState.GAME_OVER && gameState != GameState.GAME_WIN) {
                    for (u in units) {
                        if (getTerrainAt(u.mapX, u.mapY) == TerrainType.FORT) {
                            // Fort healing is 20% of maxHp rounded down, at least 1, for every
                            // unit on a fort, enemies included. Example: maxHp 22 heals 4.
                            val healAmount = Math.max(1, (u.maxHp * 0.2f).toInt())
                            u.hp = Math.min(u.maxHp, u.hp + healAmount)
                            showGameMessage("${u.name}が砦の効果で治癒(+${healAmount}HP)")
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // A stage cleared during this phase keeps its post-stage dialogue.
                if (gameState != GameState.GAME_OVER && gameState != GameState.GAME_WIN && gameState != GameState.STORY_DIALOGUE) {
                    // The turn counter advances only when control really returns to the player,
                    // not after a defeat, victory or stage-clear dialogue.
                    currentTurn++
                    isPlayerTurnState = true
                    for (u in units) u.isFinished = false
                    val lucas = units.find { it.name == "リュカ" }
                    if (lucas != null) {
                        cursorX = lucas.mapX
                        cursorY = lucas.mapY
                    }
                    showGameMessage("自軍のターン開始！⚔️", 1500L)
                    gameState = GameState.PLAYER_SELECT
                    // Auto-save at the start of each player turn, after the finished flags have
                    // been cleared, so a resumed game starts with every unit ready.
                    saveSuspendedGame()
                }
                // Reset in finally so a failed or cancelled phase does not leave later enemy
                // phases locked out.
                isEnemyPhaseRunning = false
                invalidate()
            }
        }
    }

    // ================= Utilities =================
    private fun triggerShake(amplitude: Float) {
        // Picks a random offset within ±amplitude on each axis for 80 ms, then re-centres.
        // Example: amplitude 8 gives offsets between −8 and 8 px.
        scope.launch {
            val session = currentBattle ?: return@launch
            session.screenShakeX = (rand.nextFloat() - 0.5f) * amplitude * 2f
            session.screenShakeY = (rand.nextFloat() - 0.5f) * amplitude * 2f
            delay(80)
            session.screenShakeX = 0f
            session.screenShakeY = 0f
        }
    }

    // レベルアップ成長抽選 (Level-up stat growth roll)
    private fun triggerLevelUpDisplay(unit: UnitCharacter) {
        // Called after gainExp has already raised the level; this rolls and applies the stat gains
        // and opens the level-up screen, whose tap handler then finishes the action.
        levelUpUnit = unit
        // 状態昇格ロジック抽選 (Levels up rules)
        levelUpRises[0] = rand.nextInt(100) < 95  // HP
        levelUpRises[1] = rand.nextInt(100) < 88  // STR / Magic
        levelUpRises[2] = rand.nextInt(100) < 85  // SKI (Skill)
        levelUpRises[3] = rand.nextInt(100) < 85  // SPD (Speed)
        levelUpRises[4] = rand.nextInt(100) < 75  // DEF (Defense)

        // Guaranteed increase: at least 3 stats must rise
        var riseCount = levelUpRises.count { it }
        // Picks random indices until enough unset stats have been flipped; a pick that is already
        // set is simply retried.
        while (riseCount < 3) {
            val idx = rand.nextInt(5)
            if (!levelUpRises[idx]) {
                levelUpRises[idx] = true
                riseCount++
            }
        }

        // 適用 (Apply values)
        if (levelUpRises[0]) {
            // Each risen stat gains 1, or 2 with the listed chance: HP 40%, str or magic 30%,
            // skill and speed 25%, def 20%. Current HP rises by the same amount as maxHp.
            val hpGain = if (rand.nextInt(100) < 40) 2 else 1
            unit.maxHp += hpGain
            unit.hp = min(unit.hp + hpGain, unit.maxHp)
        }
        if (levelUpRises[1]) {
            val stGain = if (rand.nextInt(100) < 30) 2 else 1
            // Staff users and the unit named リン raise magic; all others raise str.
            if (unit.weaponType == WeaponType.STAFF || unit.name == "リン") {
                unit.magic += stGain
            } else {
                unit.str += stGain
            }
        }
        if (levelUpRises[2]) {
            val skGain = if (rand.nextInt(100) < 25) 2 else 1
            unit.skill += skGain
        }
        if (levelUpRises[3]) {
            val spdGain = if (rand.nextInt(100) < 25) 2 else 1
            unit.speed += spdGain
        }
        if (levelUpRises[4]) {
            val defGain = if (rand.nextInt(100) < 20) 2 else 1
            unit.def += defGain
        }

        gameState = GameState.LEVEL_UP_SCREEN
    }

    // 生存確認・ターン終了判定 (Checks turn closings)
    private fun verifyBattleConditions() {
        // Called after every fight that did not end the game itself and when the level-up screen
        // closes. Checks in order: no enemies left clears the stage, no リュカ is defeat, otherwise
        // the acting unit's action ends.
        val isEnemiesAllDead = units.none { !it.isAlly }
        if (isEnemiesAllDead) {
            // Stage completed successfully.
            deleteSuspendedGame()
            setupStoryDialogue(currentStage, isPreStage = false)
            gameState = GameState.STORY_DIALOGUE
            selectedUnit = null
            return
        }

        // The army counts as alive as long as a unit named リュカ remains in units.
        val isMainArmyAlive = units.any { it.name == "リュカ" }
        if (!isMainArmyAlive) {
            deleteSuspendedGame() // Autosave loss on fail.
            gameState = GameState.GAME_OVER
            return
        }
        
        // Continues standard loop
        attackerFinishedActionUpdate()
    }

    private fun attackerFinishedActionUpdate() {
        // The safe call leaves things alone when no unit is selected; checkEndTurnAllActive then
        // does nothing during the enemy phase, because isPlayerTurnState is false.
        selectedUnit?.isFinished = true
        gameState = GameState.PLAYER_SELECT
        selectedUnit = null
        
        // すべて待機していたら、勝手に敵ターンへ (if players have no un-acted units, start enemy turn)
        checkEndTurnAllActive()
    }

    /**
     * Ends the player's turn automatically once every ally is finished. Example: with three
     * allies, the third wait starts the enemy phase.
     */
    private fun checkEndTurnAllActive() {
        if (!isPlayerTurnState) return
        
        // Counts only allies; enemies' finished flags play no part here.
        val unactedPlayerUnits = units.count { it.isAlly && !it.isFinished }
        if (unactedPlayerUnits == 0) {
            triggerEnemyTurnMain()
        }
    }

    // AI adjacent/in-range check (Helper)
    private fun checkAITargets(enemy: UnitCharacter): UnitCharacter? {
        // Considers only allies within the enemy's range from where it stands, and picks the one
        // with the lowest hp; ties go to the earliest in units.
        return units.filter { 
            it.isAlly && (abs(it.mapX - enemy.mapX) + abs(it.mapY - enemy.mapY)) in enemy.minRange..enemy.maxRange
        }.minByOrNull { it.hp }
    }

    // Step find towards (Helper)
    private fun findNextAIStepTowards(enemy: UnitCharacter, ally: UnitCharacter): Pair<Int, Int>? {
        // Moves straight to the best reachable tile in one go, not one tile at a time; the result
        // can be the enemy's own tile when nothing reachable is closer.
        val legalTiles = getMoveRangeTiles(enemy)
        if (legalTiles.isEmpty()) return null
        // Choose the reachable tile closest to the ally by Manhattan distance
        return legalTiles.minByOrNull { tile -> 
            abs(tile.first - ally.mapX) + abs(tile.second - ally.mapY)
        }
    }

    // ================= Pathfinding and Ranges Logic (移動・攻撃範囲計算) =================
    
    // 地形取得 (Helper)
    fun getTerrainAt(x: Int, y: Int): TerrainType {
        // Reads outside the map count as wall, so callers can probe neighbours without range
        // checks.
        if (x < 0 || x >= mapSize || y < 0 || y >= mapSize) return TerrainType.WALL
        return when (gridMap[y][x]) {
            1 -> TerrainType.FOREST
            2 -> TerrainType.FORT
            3 -> TerrainType.WALL
            4 -> TerrainType.SHOP
            5 -> TerrainType.CASTLE
            else -> TerrainType.PLAINS
        }
    }

    // 移動マス計算 (Pathfinding flood-fill BFS search)
    private fun getMoveRangeTiles(unit: UnitCharacter): List<Pair<Int, Int>> {
        // Breadth-first flood fill over remaining movement points: entering a tile costs its
        // moveCost, while walls and tiles holding an opposing unit are impassable. A tile is
        // queued again only when reached with more points left, so a cheaper route found later
        // still expands. Example: move 5 entering a forest leaves 3 points there.
        val queue = mutableListOf<Triple<Int, Int, Int>>() // x, y, remainingMoves
        val visited = mutableMapOf<Pair<Int, Int>, Int>() // pos -> maximum remaining moves
        queue.add(Triple(unit.mapX, unit.mapY, unit.moveRange))
        visited[Pair(unit.mapX, unit.mapY)] = unit.moveRange

        while (queue.isNotEmpty()) {
            // removeAt(0) makes the list behave as a FIFO queue.
            val (cx, cy, mr) = queue.removeAt(0)

            // 隣接 4方向確認
            for (adj in listOf(Pair(cx + 1, cy), Pair(cx - 1, cy), Pair(cx, cy + 1), Pair(cx, cy - 1))) {
                val nx = adj.first
                val ny = adj.second
                if (nx in 0 until mapSize && ny in 0 until mapSize) {
                    val terrain = getTerrainAt(nx, ny)
                    if (terrain == TerrainType.WALL) continue

                    // 相手ユニットが居る場所は通れない (Opponents block movement)
                    val isBlocked = units.any { it.mapX == nx && it.mapY == ny && it.isAlly != unit.isAlly }
                    // Units on the same side can be passed through; they are only excluded as end
                    // tiles below.
                    if (isBlocked) {
                        continue
                    }

                    val rMr = mr - terrain.moveCost
                    if (rMr >= 0) {
                        val prev = visited[adj]
                        if (prev != null && rMr <= prev) continue
                        // Keeps the best remaining points so the tile is not expanded again with
                        // fewer.
                        visited[adj] = rMr
                        queue.add(Triple(nx, ny, rMr))
                    }
                }
            }
        }
        
        // 自分自身や空き地のみリストアップ（進入可能マス）
        return visited.keys.filter { pos ->
            val occupying = getUnitAt(pos.first, pos.second)
            // The start tile is included, so staying in place is always a legal move.
            occupying == null || occupying == unit
        }
    }

    private fun getAdjacentEnemies(x: Int, y: Int): List<UnitCharacter> {
        return units.filter { !it.isAlly && abs(it.mapX - x) + abs(it.mapY - y) == 1 }
    }

    private fun getAdjacentAlliesWithHpLoss(x: Int, y: Int): List<UnitCharacter> {
        return units.filter { it.isAlly && it.hp < it.maxHp && abs(it.mapX - x) + abs(it.mapY - y) == 1 }
    }

    private fun getUnitAt(x: Int, y: Int): UnitCharacter? {
        // Returns the first unit in list order when several share a tile.
        return units.find { it.mapX == x && it.mapY == y }
    }

    // Battle session (damage, hit chance and double-attack calculation between two units),
    // the weapon triangle bonus lookup, and the nested data types for dialogue, shop items,
    // terrain and units.
    data class ShopItem(val name: String, val cost: Int, val statsBonus: Int, val type: WeaponType, val range: Int = 1)

    /**
     * isLeft puts the speaker on the left with ally colours, otherwise on the right with enemy
     * colours; faceName picks the portrait pattern and palette by name.
     */
    data class DialogueLine(val speaker: String, val text: String, val isLeft: Boolean, val faceName: String)

    /**
     * moveCost drives getMoveRangeTiles; displayName, avoidBonus and defenseBonus appear in the
     * status-bar inspector; color is the base fill of the tile.
     */
    enum class TerrainType(val displayName: String, val moveCost: Int, val avoidBonus: Int, val defenseBonus: Int, val color: Int) {
        /**
         * WALL's cost of 99 is beyond any move range here, and getMoveRangeTiles also skips walls
         * outright.
         */
        PLAINS("平地", 1, 0, 0, 0xFF2E7D32.toInt()),
        FOREST("森", 2, 20, 0, 0xFF1B5E20.toInt()),
        FORT("砦", 1, 10, 2, 0xFF5D4037.toInt()),
        WALL("壁", 99, 0, 0, 0xFF1C1B1F.toInt()),
        SHOP("武器店", 1, 0, 0, 0xFF9F7D10.toInt()),
        CASTLE("城門", 1, 20, 3, 0xFF4A5568.toInt())
    }

    /**
     * An inner class so it can call the outer getTerrainAt. All numbers are computed once in init
     * from the units' stats and positions at that moment; later strikes read these fixed values
     * while only the current-HP fields change.
     */
    inner class BattleSession(val attacker: UnitCharacter, val defender: UnitCharacter) {
        /**
         * Hit values are percentages from 5 to 100, except defenderHit, which is 0 when the
         * defender cannot counter.
         */
        var showState = 0; var attackerDmg = 0; var defenderDmg = 0; var attackerHit = 0; var defenderHit = 0
        var attackerCurrentHp: Int = 0; var defenderCurrentHp: Int = 0
        var attackerWillDouble = false; var defenderWillDouble = false
        var log = mutableListOf<String>(); var leftDmgFloat = ""; var rightDmgFloat = ""
        var screenShakeX = 0f; var screenShakeY = 0f
        init {
            defenderCurrentHp = defender.hp; attackerCurrentHp = attacker.hp; leftDmgFloat = ""; rightDmgFloat = ""
            calculateBattleStats()
        }
        private fun calculateBattleStats() {
            val triBonus = getTriangleBonus(attacker.weaponType, defender.weaponType)
            // Power is magic for staff or magic weapons, else str, plus 5 and the triangle bonus;
            // damage subtracts the defender's def (+2 on a fort), floored at 0. Example: str 7
            // sword against a lance with def 6 on plains gives 7 + 5 − 1 − 6 = 5.
            val attPow = (if (attacker.weaponType == WeaponType.STAFF || attacker.weaponType == WeaponType.MAGIC) attacker.magic else attacker.str) + 5 + triBonus.first
            val defDef = defender.def + (if (getTerrainAt(defender.mapX, defender.mapY) == TerrainType.FORT) 2 else 0)
            attackerDmg = max(0, attPow - defDef)
            // Avoid is 2 × speed, plus 20 in a forest.
            val attAvoid = attacker.speed * 2 + (if (getTerrainAt(attacker.mapX, attacker.mapY) == TerrainType.FOREST) 20 else 0)
            val defAvoid = defender.speed * 2 + (if (getTerrainAt(defender.mapX, defender.mapY) == TerrainType.FOREST) 20 else 0)
            // Hit is 85 + 2 × skill + triangle hit − target avoid, clamped to 5..100. Example:
            // skill 8 sword against a speed 3 lance on plains gives 85 + 16 − 20 − 6 = 75.
            attackerHit = max(5, min(100, 85 + attacker.skill * 2 + triBonus.second - defAvoid))
            // The distance is measured after the attacker moved. Example: an archer with range
            // 2..2 shooting a swordsman with range 1..1 from two tiles away takes no counter.
            val dist = abs(attacker.mapX - defender.mapX) + abs(attacker.mapY - defender.mapY)
            // The defender strikes back only when in its weapon range and not holding a staff
            val canCounter = defender.weaponType != WeaponType.STAFF && dist in defender.minRange..defender.maxRange
            if (canCounter) {
                val defPow = (if (defender.weaponType == WeaponType.MAGIC) defender.magic else defender.str) + 5 - triBonus.first
                val attackerDef = attacker.def + (if (getTerrainAt(attacker.mapX, attacker.mapY) == TerrainType.FORT) 2 else 0)
                defenderDmg = max(0, defPow - attackerDef)
                // The counter uses a base of 80 instead of 85 and the triangle numbers with
                // flipped signs. Continuing the example: a skill 3 lance countering a speed 7
                // sword gets 80 + 6 + 20 − 14 = 92.
                defenderHit = max(5, min(100, 80 + defender.skill * 2 - triBonus.second - attAvoid))
            } else { defenderDmg = 0; defenderHit = 0 }
            // Doubling needs a speed lead of 4 or more, and the defender can double only if it can
            // counter at all.
            attackerWillDouble = (attacker.speed - defender.speed) >= 4
            defenderWillDouble = canCounter && (defender.speed - attacker.speed) >= 4
        }
    }

    companion object {
        // Returns (damage bonus, hit bonus) for the attacker's weapon against the defender's
        fun getTriangleBonus(pWep: WeaponType, dWep: WeaponType): Pair<Int, Int> {
            // Gives +1 might and +20 hit when the attacker's weapon beats the defender's (sword
            // over axe, axe over lance, lance over sword) and the negatives when it loses; every
            // other pair, bows, magic and staves included, gives (0, 0).
            if (pWep == WeaponType.SWORD && dWep == WeaponType.AXE) return Pair(1, 20)
            if (pWep == WeaponType.AXE && dWep == WeaponType.LANCE) return Pair(1, 20)
            if (pWep == WeaponType.LANCE && dWep == WeaponType.SWORD) return Pair(1, 20)
            if (dWep == WeaponType.SWORD && pWep == WeaponType.AXE) return Pair(-1, -20)
            if (dWep == WeaponType.AXE && pWep == WeaponType.LANCE) return Pair(-1, -20)
            if (dWep == WeaponType.LANCE && pWep == WeaponType.SWORD) return Pair(-1, -20)
            return Pair(0, 0)
        }
    }

    /**
     * A data class, so == compares every constructor field; combat removes units by identity
     * (===). copy() in initializeStage makes a fresh instance per stage, and because durability is
     * declared in the body, each copy starts again at 40.
     */
    data class UnitCharacter(
    val id: Int,
    var name: String,
    var isAlly: Boolean,     // true のときは味方陣営、false のときは敵陣営
    val className: String,
    var level: Int,
    var exp: Int,
    var hp: Int,
    var maxHp: Int,
    var str: Int, // 筋力（物理攻撃の威力）
    var magic: Int, // 魔力（魔法攻撃の威力）
    var skill: Int, // 技（命中と回避）
    var speed: Int, // 速さ（連続攻撃と回避）
    var def: Int, // 守備（物理ダメージ軽減）
    var moveRange: Int, // 移動範囲
    var weaponType: WeaponType, // 装備武器種
    var weaponName: String,  // 装備中のアイテム・武器の具体的な名称
    var mapX: Int,  // 現在のX座標
    var mapY: Int,   // 現在のY座標
    var minRange: Int = 1,
    var maxRange: Int = 1,
    var isFinished: Boolean = false, // 今のターンで動作を完了したか
    var canBePersuaded: Boolean = false, // 説得対象としてマークされているか
    var persuadeBy: String = ""      // 説得を狙っている味方
    ) {
        // 武器の使用回数と最大回数のプロパティ
        var weaponDurability: Int = 40 // 初期値（新品）
        var maxDurability: Int = 40    // 武器の最大回数

        // 経験値を加算し、100を超えたらレベルアップするメソッド
        fun gainExp(amount: Int): Boolean {
            // Levels at most once per call and keeps the remainder after subtracting 100. Example:
            // exp 90 plus 25 levels up with 15 left over.
            exp += amount
            var leveledUp = false
            if (exp >= 100) {
                exp -= 100 // 余った経験値を次のレベルに引き継ぐ
                level++    // レベルを1上げる
                leveledUp = true
            }
            return leveledUp
        }
    }
}
