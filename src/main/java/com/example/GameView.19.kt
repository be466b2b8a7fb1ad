package com.example

import android.content.Context
import android.view.View
import java.util.Random
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GameView(context: Context) : View(context) {
    
    // --- Global Game Constants ---
    // 武器属性 (Weapon Types)
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()), // Red
        LANCE("槍", 0xFF448AFF.toInt()), // Blue
        AXE("斧", 0xFF4CAF50.toInt()),   // Green
        BOW("弓", 0xFFFF9800.toInt()),   // Orange
        MAGIC("魔法", 0xFF9C27B0.toInt()),// Purple
        STAFF("ライブの杖", 0xFFE040FB.toInt()), // Pink
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    // ================= Status Tracker =================
    private var gameState = GameState.TITLE
    private var scope = CoroutineScope(Dispatchers.Main + job)
    private var currentStage = 0
    private var isPlayerTurnState = false
    
    enum class GameState {
        TITLE,           // タイトル画面
        SLOT_SELECT_START, // セーブスロット選択（旅立ち時）
        STAGE_CLEAR_SAVE,  // ステージクリアオートセーブ画面
        PLAYER_SELECT,   // 自軍、未行動待機対象選択
        PLAYER_MOVE_HIGHLIGHT, // 移動範囲ハイライト、移動目的地選択
        PLAYER_ACTION_MENU, // コマンドメニュー（攻撃/待機/拠点回復/キャンセル）
        PLAYER_TARGET_SELECT, // 攻撃対象選択（射程先ハイライト）
        COMBAT_ANIMATION, // 戦闘計算アニメーション演出中
        LEVEL_UP_SCREEN,  // レベルアップ演出
        SHOP_MENU,        // 城・拠点のショップ購入画面
        GAME_OVER,        // リュカ死亡
        GAME_WIN,         // ステージクリア・終焉演出
        CHARACTER_STATUS, // ステータス確認画面
        STORY_DIALOGUE    // タップ送り会話イベントシーン
    }

    // --- View Map Grid Parameters ---
    private var mapSize = 10
    private val gridMap = Array(mapSize) { IntArray(mapSize) } // 0: Plains, 1: Forest, 2: Fort, 3: Wall, 4: Shop, 5: Castle
    private val rand = Random()

    // --- Unit Lists ---
    private val units = mutableListOf<UnitCharacter>()
    
    // テンポラリ戦闘ステート
    private var selectedUnit: UnitCharacter? = null
    
    // Combat持ち込み変数
    private var currentBattle: BattleSession? = null

    // Leveling panel logic
    private var levelUpUnit: UnitCharacter? = null
    /**
     * Index order matches the apply blocks below: 0 HP, 1 STR or magic, 2 skill, 3 speed, 4
     * defence.
     */
    private val levelUpRises = BooleanArray(5) // [HP, STR, SKI, SPD, DEF]

    // ================= Utilities =================
    private fun triggerShake(amplitude: Float) {
        scope.launch {
            val session = currentBattle ?: return@launch
            // Offsets fall in [-amplitude, amplitude) on each axis. They are reset after 80 ms on
            // the captured session.
            session.screenShakeX = (rand.nextFloat() - 0.5f) * amplitude * 2f
            session.screenShakeY = (rand.nextFloat() - 0.5f) * amplitude * 2f
            kotlinx.coroutines.delay(80)
            session.screenShakeX = 0f
            session.screenShakeY = 0f
        }
    }

    // レベルアップ成長抽選 (Level-up stat growth roll)
    private fun triggerLevelUpDisplay(unit: UnitCharacter) {
        levelUpUnit = unit
        // 状態昇格ロジック抽選 (Levels up rules)
        levelUpRises[0] = rand.nextInt(100) < 95  // HP
        levelUpRises[1] = rand.nextInt(100) < 88  // STR / Magic
        levelUpRises[2] = rand.nextInt(100) < 85  // SKI (Skill)
        levelUpRises[3] = rand.nextInt(100) < 85  // SPD (Speed)
        levelUpRises[4] = rand.nextInt(100) < 75  // DEF (Defense)

        // Guaranteed increase: at least 3 stats must rise
        var riseCount = levelUpRises.count { it }
        // Guarantees at least 3 of the 5 stats rise. Each pass flips one unset slot at random, so
        // the loop ends after at most 3 successful flips.
        while (riseCount < 3) {
            val idx = rand.nextInt(5)
            if (!levelUpRises[idx]) {
                levelUpRises[idx] = true
                riseCount++
            }
        }

        // 適用 (Apply values)
        if (levelUpRises[0]) {
            // Current HP rises with max HP and is capped there, so a damaged unit also heals by
            // the gain.
            val hpGain = if (rand.nextInt(100) < 40) 2 else 1
            unit.maxHp += hpGain
            unit.hp = min(unit.hp + hpGain, unit.maxHp)
        }
        if (levelUpRises[1]) {
            val stGain = if (rand.nextInt(100) < 30) 2 else 1
            // Staff users and the unit with this name grow magic instead of strength.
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
        // Enemy wipe-out is checked before the leader's absence, so if both happen together, stage
        // clear wins.
        val isEnemiesAllDead = units.none { !it.isAlly }
        if (isEnemiesAllDead) {
            // Stage completed successfully.
            deleteSuspendedGame()
            setupStoryDialogue(currentStage, isPreStage = false)
            gameState = GameState.STORY_DIALOGUE
            selectedUnit = null
            return
        }

        // Defeat is detected by no unit with this name being left in units.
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
        selectedUnit?.isFinished = true
        gameState = GameState.PLAYER_SELECT
        selectedUnit = null
        
        // すべて待機していたら、勝手に敵ターンへ (if players have no un-acted units, start enemy turn)
        checkEndTurnAllActive()
    }

    private fun checkEndTurnAllActive() {
        // Outside the player turn this does nothing, so the enemy turn cannot be re-triggered.
        if (!isPlayerTurnState) return
        
        // With no allies left at all, the count is 0 and the enemy turn still starts.
        val unactedPlayerUnits = units.count { it.isAlly && !it.isFinished }
        if (unactedPlayerUnits == 0) {
            triggerEnemyTurnMain()
        }
    }

    // AI adjacent/in-range check (Helper)
    private fun checkAITargets(enemy: UnitCharacter): UnitCharacter? {
        return units.filter { 
            // Uses Manhattan distance within the inclusive range. Among targets in range it picks
            // the one with the lowest HP, and returns null when none qualify.
            it.isAlly && (kotlin.math.abs(it.mapX - enemy.mapX) + kotlin.math.abs(it.mapY - enemy.mapY)) in enemy.minRange..enemy.maxRange
        }.minByOrNull { it.hp }
    }

    // Step find towards (Helper)
    private fun findNextAIStepTowards(enemy: UnitCharacter, ally: UnitCharacter): Pair<Int, Int>? {
        val legalTiles = getMoveRangeTiles(enemy)
        if (legalTiles.isEmpty()) return null
        // Choose the reachable tile closest to the ally by Manhattan distance
        return legalTiles.minByOrNull { tile -> 
            kotlin.math.abs(tile.first - ally.mapX) + kotlin.math.abs(tile.second - ally.mapY)
        }
    }

    // ================= Pathfinding and Ranges Logic (移動・攻撃範囲計算) =================
    
    // 地形取得 (Helper)
    fun getTerrainAt(x: Int, y: Int): TerrainType {
        // Out-of-bounds coordinates count as walls, so callers need no separate bounds check. The
        // grid is indexed [y][x].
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
        val queue = mutableListOf<Triple<Int, Int, Int>>() // x, y, remainingMoves
        val visited = mutableMapOf<Pair<Int, Int>, Int>() // pos -> maximum remaining moves
        queue.add(Triple(unit.mapX, unit.mapY, unit.moveRange))
        visited[Pair(unit.mapX, unit.mapY)] = unit.moveRange

        while (queue.isNotEmpty()) {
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
                    if (isBlocked) {
                        continue
                    }

                    // A tile is queued again whenever it is reached with more moves left than
                    // before, because the first route found to it may not be the cheapest. A tile
                    // first reached with 1 move left and later with 3 is expanded again with 3.
                    val rMr = mr - terrain.moveCost
                    if (rMr >= 0) {
                        val prev = visited[adj]
                        if (prev != null && rMr <= prev) continue
                        visited[adj] = rMr
                        queue.add(Triple(nx, ny, rMr))
                    }
                }
            }
        }
        
        // 自分自身や空き地のみリストアップ（進入可能マス）
        return visited.keys.filter { pos ->
            val occupying = getUnitAt(pos.first, pos.second)
            // The unit's own start tile stays in the list, so a unit can always choose to stay
            // where it is.
            occupying == null || occupying == unit
        }
    }

    private fun getAdjacentEnemies(x: Int, y: Int): List<UnitCharacter> {
        return units.filter { !it.isAlly && kotlin.math.abs(it.mapX - x) + kotlin.math.abs(it.mapY - y) == 1 }
    }

    private fun getAdjacentAlliesWithHpLoss(x: Int, y: Int): List<UnitCharacter> {
        return units.filter { it.isAlly && it.hp < it.maxHp && kotlin.math.abs(it.mapX - x) + kotlin.math.abs(it.mapY - y) == 1 }
    }

    private fun getUnitAt(x: Int, y: Int): UnitCharacter? {
        return units.find { it.mapX == x && it.mapY == y }
    }

}
