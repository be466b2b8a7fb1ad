package com.example

import android.view.View
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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

    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    private var currentBattle: BattleSession? = null
    private val rand = Random()

    private var scope = CoroutineScope(Dispatchers.Main + job)

    private var gameState: GameState = GameState.TITLE
    private var gold = 0

    private val units: MutableList<UnitCharacter>
    private val deadUnitNames: MutableSet<String>
    private val ALL_HERO_NAMES: List<String>

    /**
     * Runs one exchange as a coroutine on the main dispatcher. The view stays in COMBAT_ANIMATION
     * until the script below sets a new state.
     */
    private fun startBattleSimulation(attacker: UnitCharacter, defender: UnitCharacter) {
        currentBattle = BattleSession(attacker, defender)
        gameState = GameState.COMBAT_ANIMATION

        // Attack, counter, then each side's follow-up strike, and finally the outcome.
        scope.launch {
            // The session is read once when the coroutine starts. If no battle is set by then, the
            // whole exchange is skipped.
            val session = currentBattle ?: return@launch
            delayForCombat(500L)

            session.showState = 1
            session.log.add("${attacker.name}の ${attacker.weaponName} 攻撃！")
            consumeWeaponDurability(attacker)

            // nextInt(100) yields 0..99, so attackerHit acts as a percent: 100 or more always
            // hits, and 0 or less never does.
            val isH1 = rand.nextInt(100) < session.attackerHit
            if (isH1) {
                // HP is clamped at 0 so the later "<= 0" checks and the displayed values never go
                // negative.
                session.defenderCurrentHp = Math.max(0, session.defenderCurrentHp - session.attackerDmg)
                session.rightDmgFloat = "-${session.attackerDmg}"
                session.log.add("${defender.name}に ${session.attackerDmg}ダメージ！")
                triggerShake(8f)
            } else {
                session.rightDmgFloat = "ミス！"
                session.log.add("攻撃は外れた。")
            }
            delayForCombat(1000L)

            // Clears both floating labels so one strike's number does not linger into the next.
            session.leftDmgFloat = ""
            session.rightDmgFloat = ""

            // A staff wielder never counters, and a defeated defender cannot counter.
            if (session.defenderCurrentHp > 0 && defender.weaponType != WeaponType.STAFF) {
                session.showState = 2
                session.log.add("${defender.name}の 反撃！")
                consumeWeaponDurability(defender)

                val isH2 = rand.nextInt(100) < session.defenderHit
                if (isH2) {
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

            // A follow-up needs both sides still standing, so each later strike stops as soon as
            // someone falls.
            if (session.attackerCurrentHp > 0 && session.defenderCurrentHp > 0 && session.attackerWillDouble) {
                session.showState = 3
                session.log.add("${attacker.name}の 追撃！")
                consumeWeaponDurability(attacker)
                val isH3 = rand.nextInt(100) < session.attackerHit
                if (isH3) {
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

            if (session.attackerCurrentHp > 0 && session.defenderCurrentHp > 0 && session.defenderWillDouble) {
                session.showState = 3
                session.log.add("${defender.name}の 追撃反撃！")
                consumeWeaponDurability(defender)
                val isH4 = rand.nextInt(100) < session.defenderHit
                if (isH4) {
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

            // Damage is applied to the working copies in the session. Units are updated only here,
            // after the last strike.
            attacker.hp = session.attackerCurrentHp
            defender.hp = session.defenderCurrentHp

            // Checked before ordinary defeat handling, so losing this unit ends the run with no
            // gold or EXP and removes the suspended save.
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

            // At most one side can be at 0 here, because every strike after the first requires the
            // attacker alive.
            if (defender.hp <= 0) {
                // Names are recorded only for allies or listed heroes, so fallen enemies are never
                // remembered.
                if (defender.isAlly() || ALL_HERO_NAMES.contains(defender.name)) deadUnitNames.add(defender.name)
                units.removeAll { it === defender }
                session.log.add("${defender.name}を撃破した！")
                if (attacker.isAlly()) {
                    gold += 300
                    session.log.add("帝国兵の軍資金 300Gを奪取！")
                }
                val levelDiff = attacker.level - defender.level
                // Example: a level gap of 2 gives max(10, 29) + 30 = 59. A gap of 9 or more
                // bottoms out at 40.
                val gainedExp = Math.max(10, 35 - (levelDiff * 3)) + 30
                session.log.add("${attacker.name}は ${gainedExp}EXP 獲得。")
                delayForCombat(1500L)
                val leveledUp = attacker.gainExp(gainedExp)
                // Returning here skips verifyBattleConditions. The level-up display takes over
                // instead.
                if (leveledUp && attacker.isAlly()) {
                    triggerLevelUpDisplay(attacker)
                    return@launch
                }
            } else if (attacker.hp <= 0) {
                if (attacker.isAlly() || ALL_HERO_NAMES.contains(attacker.name)) deadUnitNames.add(attacker.name)
                units.removeAll { it === attacker }
                session.log.add("${attacker.name}は倒れた...")
                delayForCombat(1500L)
            } else {
                val levelDiff = attacker.level - defender.level
                // Example: equal levels give 15, and a gap of 5 or more gives the floor of 5.
                // Fighting a stronger foe raises it: a gap of -3 gives 21.
                val gainedExp = Math.max(5, 15 - (levelDiff * 2))
                session.log.add("${attacker.name}は ${gainedExp}EXP 獲得。")
                delayForCombat(1200L)
                val leveledUp = attacker.gainExp(gainedExp)
                if (leveledUp && attacker.isAlly()) {
                    triggerLevelUpDisplay(attacker)
                    return@launch
                }
            }
            verifyBattleConditions()
        }
    }

}
