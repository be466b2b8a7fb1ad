package com.example

import android.content.Context
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Battle session (damage, hit chance and double-attack calculation between two units),
// the weapon triangle bonus lookup, and the nested data types for dialogue, shop items,
// game states and terrain.
class GameView(context: Context) : View(context) {

    enum class GameState {
        TITLE, SLOT_SELECT_START, STAGE_CLEAR_SAVE, PLAYER_SELECT, PLAYER_MOVE_HIGHLIGHT,
        PLAYER_ACTION_MENU, PLAYER_TARGET_SELECT, COMBAT_ANIMATION, LEVEL_UP_SCREEN,
        SHOP_MENU, GAME_OVER, GAME_WIN, CHARACTER_STATUS, STORY_DIALOGUE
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

    data class ShopItem(val name: String, val cost: Int, val statsBonus: Int, val type: WeaponType, val range: Int = 1)

    data class DialogueLine(val speaker: String, val text: String, val isLeft: Boolean, val faceMock: String)

    enum class TerrainType(val displayName: String, val moveCost: Int, val avoidBonus: Int, val defenseBonus: Int, val color: Int) {
        PLAINS("平地", 1, 0, 0, 0xFF2E7D32.toInt()),
        FOREST("森", 2, 20, 0, 0xFF1B5E20.toInt()),
        FORT("砦", 1, 10, 2, 0xFF5D4037.toInt()),
        WALL("壁", 99, 0, 0, 0xFF1C1B1F.toInt()),
        SHOP("武器店", 1, 0, 0, 0xFF9F7D10.toInt()),
        CASTLE("城門", 1, 20, 3, 0xFF4A5568.toInt())
    }

    inner class BattleSession(val attacker: UnitCharacter, val defender: UnitCharacter) {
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
            // Both STAFF and MAGIC attackers use magic instead of str.
            val attPow = (if (attacker.weaponType == WeaponType.STAFF || attacker.weaponType == WeaponType.MAGIC) attacker.magic else attacker.str) + 5 + triBonus.first
            // Only FORT adds defense here, a flat 2. Damage floors at 0. For example, str 7 + 5 +
            // 1 = 13 against def 5 on a fort gives 6.
            val defDef = defender.def + (if (getTerrainAt(defender.mapX, defender.mapY) == TerrainType.FORT) 2 else 0)
            attackerDmg = max(0, attPow - defDef)
            val attAvoid = attacker.speed * 2 + (if (getTerrainAt(attacker.mapX, attacker.mapY) == TerrainType.FOREST) 20 else 0)
            val defAvoid = defender.speed * 2 + (if (getTerrainAt(defender.mapX, defender.mapY) == TerrainType.FOREST) 20 else 0)
            // Hit is clamped to 5..100. With skill 5, a +20 triangle hit bonus and a speed-6
            // defender in forest: 85 + 10 + 20 - (12 + 20) = 83.
            attackerHit = max(5, min(100, 85 + attacker.skill * 2 + triBonus.second - defAvoid))
            // Manhattan distance on the grid, checked against the defender's min..max range.
            val dist = abs(attacker.mapX - defender.mapX) + abs(attacker.mapY - defender.mapY)
            // The defender strikes back only when in its weapon range and not holding a staff
            val canCounter = defender.weaponType != WeaponType.STAFF && dist in defender.minRange..defender.maxRange
            if (canCounter) {
                // The triangle bonus is applied in reverse for the counter, so an advantaged
                // attacker also takes 1 less damage and faces 20 less counter hit.
                val defPow = (if (defender.weaponType == WeaponType.MAGIC) defender.magic else defender.str) + 5 - triBonus.first
                val attackerDef = attacker.def + (if (getTerrainAt(attacker.mapX, attacker.mapY) == TerrainType.FORT) 2 else 0)
                defenderDmg = max(0, defPow - attackerDef)
                // The counter starts from a base of 80 rather than 85 and uses the same 5..100
                // clamp.
                defenderHit = max(5, min(100, 80 + defender.skill * 2 - triBonus.second - attAvoid))
            } else { defenderDmg = 0; defenderHit = 0 }
            attackerWillDouble = (attacker.speed - defender.speed) >= 4
            // Doubling needs a speed lead of 4 or more. The defender can double only when it can
            // counter.
            defenderWillDouble = canCounter && (defender.speed - attacker.speed) >= 4
        }
    }

    companion object {
        // Returns (damage bonus, hit bonus) for the attacker's weapon against the defender's
        fun getTriangleBonus(pWep: WeaponType, dWep: WeaponType): Pair<Int, Int> {
            if (pWep == WeaponType.SWORD && dWep == WeaponType.AXE) return Pair(1, 20)
            if (pWep == WeaponType.AXE && dWep == WeaponType.LANCE) return Pair(1, 20)
            if (pWep == WeaponType.LANCE && dWep == WeaponType.SWORD) return Pair(1, 20)
            if (dWep == WeaponType.SWORD && pWep == WeaponType.AXE) return Pair(-1, -20)
            if (dWep == WeaponType.AXE && pWep == WeaponType.LANCE) return Pair(-1, -20)
            if (dWep == WeaponType.LANCE && pWep == WeaponType.SWORD) return Pair(-1, -20)
            return Pair(0, 0)
        }
    }
}
