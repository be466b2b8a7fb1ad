package com.example

import android.view.View
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// This file shows part of the GameView class: the enemy phase, which runs each enemy's
// turn in a coroutine on the main dispatcher and then hands control back to the player.
// Members declared in other parts that this code uses:
// private var job: CompletableJob
// fun showGameMessage(s: String, l: Long, z: Boolean)
// private fun saveSuspendedGame()
// private suspend fun delayForCombat(ms: Long)
// private fun startBattleSimulation(attacker: UnitCharacter, defender: UnitCharacter)
// private fun checkAITargets(enemy: UnitCharacter): UnitCharacter?
// private fun findNextAIStepTowards(enemy: UnitCharacter, ally: UnitCharacter): Pair<Int, Int>?
// fun getTerrainAt(x: Int, y: Int): TerrainType
// enum TerrainType
// class UnitCharacter
class GameView : View(null) {
    enum class GameState {
        TITLE, SLOT_SELECT_START, STAGE_CLEAR_SAVE,
        PLAYER_SELECT, PLAYER_MOVE_HIGHLIGHT, PLAYER_ACTION_MENU, PLAYER_TARGET_SELECT,
        COMBAT_ANIMATION, LEVEL_UP_SCREEN, SHOP_MENU, GAME_OVER, GAME_WIN, CHARACTER_STATUS, STORY_DIALOGUE
    }

    private var gameState = GameState.TITLE
    private val units = mutableListOf<UnitCharacter>()
    private var cursorX = 0
    private var cursorY = 0

    private var currentTurn = 0
    private var isPlayerTurnState = false
    private var isEnemyPhaseRunning = false

    private var scope = CoroutineScope(Dispatchers.Main + job)

    private fun triggerEnemyTurnMain() {
        // Re-entry guard: a second call while a phase is running does nothing. The flag is cleared
        // only in the finally block, whatever the outcome.
        if (isEnemyPhaseRunning) return
        isEnemyPhaseRunning = true
        isPlayerTurnState = false
        
        scope.launch {
            try {
                showGameMessage("帝国軍フェーズ開始", 1500L)
                delayForCombat(800L)
                // Snapshot taken at phase start. Combat can remove units from the list mid-loop,
                // so each entry is rechecked for hp and membership before it acts.
                val enemyRunList = units.filter { !it.isAlly && !it.isFinished }
                for (enemy in enemyRunList) {
                    if (enemy.hp <= 0 || !units.contains(enemy)) continue
                    if (gameState == GameState.GAME_OVER || gameState == GameState.GAME_WIN) break
                    
                    cursorX = enemy.mapX
                    cursorY = enemy.mapY
                    delayForCombat(600L)
                    
                    val targetAlly = checkAITargets(enemy)
                    if (targetAlly != null) {
                        cursorX = targetAlly.mapX
                        cursorY = targetAlly.mapY
                        delayForCombat(500L)
                        startBattleSimulation(enemy, targetAlly)
                        // Polls every 100 ms until combat and any level-up screen close, so the
                        // next enemy never acts during an animation.
                        while (gameState == GameState.COMBAT_ANIMATION || gameState == GameState.LEVEL_UP_SCREEN) {
                            kotlinx.coroutines.delay(100)
                        }
                    } else {
                        // Enemies with these names never move; they attack only a target that
                        // checkAITargets finds from where they stand.
                        val isBoss = listOf(
                            "将軍ヴァルク", "中隊長ゼーレ", "騎士ゼクス", "守護教術師ガラム", "衛兵特尉バルト", 
                            "烈火の将ベスビオ", "古城の主ロドヴィック", "橋頭堡指揮官ガイル", "砂漠の毒蠍ザード", "墓碑の神官ルガディス",
                            "雷鳴の主ヴァルター", "氷壁の王アルリック", "強襲特科長バルドル", "外郭の守護兵ドレイク", "王宮近衛長オルランド",
                            "空中宮殿の魔導カローン", "暗黒魔石の使徒ネガル"
                        ).contains(enemy.name)
                        if (!isBoss) {
                            // Distance is Manhattan (|dx| + |dy|), matching grid movement.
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
                                        // Targets are re-checked from the new tile, so an enemy
                                        // can move and attack in the same turn.
                                        val secTarget = checkAITargets(enemy)
                                        if (secTarget != null) {
                                            cursorX = secTarget.mapX
                                            cursorY = secTarget.mapY
                                            delayForCombat(400L)
                                            startBattleSimulation(enemy, secTarget)
                                            while (gameState == GameState.COMBAT_ANIMATION || gameState == GameState.LEVEL_UP_SCREEN) {
                                                kotlinx.coroutines.delay(100)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Set even when the enemy neither moved nor attacked.
                    enemy.isFinished = true
                }

                // 施設自動回復ロジック
                if (gameState != GameState.GAME_OVER && gameState != GameState.GAME_WIN) {
                    for (u in units) {
                        if (getTerrainAt(u.mapX, u.mapY) == TerrainType.FORT) {
                            // Heals 20% of maxHp, at least 1, capped at maxHp: maxHp 23 gives 4,
                            // maxHp 4 gives 1. This applies to every unit on a fort, enemies
                            // included.
                            val healAmount = Math.max(1, (u.maxHp * 0.2f).toInt())
                            u.hp = Math.min(u.maxHp, u.hp + healAmount)
                            showGameMessage("${u.name}が砦の効果で治癒(+${healAmount}HP)")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception is only logged; the finally block still returns control to the
                // player.
                e.printStackTrace()
            } finally {
                if (gameState != GameState.GAME_OVER && gameState != GameState.GAME_WIN) {
                    currentTurn++
                    isPlayerTurnState = true
                    // Clears the flag for both sides so every unit can act next phase.
                    for (u in units) u.isFinished = false
                    val lucas = units.find { it.name == "リュカ" }
                    if (lucas != null) {
                        cursorX = lucas.mapX
                        cursorY = lucas.mapY
                    }
                    showGameMessage("自軍のターン開始！⚔️", 1500L)
                    gameState = GameState.PLAYER_SELECT
                    // Runs after the turn counter and game state have been updated.
                    saveSuspendedGame()
                }
                isEnemyPhaseRunning = false
                invalidate()
            }
        }
    }
}
