package com.example

import android.content.Context
import android.view.View
import kotlinx.coroutines.delay

// This file shows part 17 of 22 of the GameView class. This part holds the rules for which weapon
// classes may use which weapon types, cancelling the current selection step, the scaled combat
// delay, and weapon durability wear. The members it uses from other parts are listed here:
//   fun showGameMessage(message: String, duration: Long, persistent: Boolean)
//   private fun getUnitAt(x: Int, y: Int): UnitCharacter?
//   class UnitCharacter
class GameView(context: Context) : View(context) {

    // --- Game Enums ---
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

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

    // --- System Variables ---
    private var gameState = GameState.TITLE
    private var selectedUnit: UnitCharacter? = null
    private var originalXBeforeMove: Int = 0
    private var originalYBeforeMove: Int = 0
    private var cursorX: Int = 0
    private var cursorY: Int = 0
    private var settingsFastCombat = false

    /**
     * Listed classes use only the types shown. Any other class may use every type except STAFF.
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
     * Cancel steps back one stage. States not listed are left unchanged.
     */
    private fun cancelCurrentSelectionAction() {
        when (gameState) {
            GameState.PLAYER_ACTION_MENU -> {
                // With no selected unit, the state stays PLAYER_ACTION_MENU.
                val unit = selectedUnit ?: return
                // This undoes the move by returning the unit and cursor to the saved start tile.
                unit.mapX = originalXBeforeMove
                unit.mapY = originalYBeforeMove
                cursorX = originalXBeforeMove
                cursorY = originalYBeforeMove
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
                // Cancel here opens the status screen for the unit under the cursor. On an empty
                // tile nothing changes.
                val targetUnit = getUnitAt(cursorX, cursorY)
                if (targetUnit != null) {
                    selectedUnit = targetUnit
                    gameState = GameState.CHARACTER_STATUS
                }
            }
            else -> {}
        }
    }

    private suspend fun delayForCombat(ms: Long) {
        val factor = if (settingsFastCombat) 0.3f else 1.0f
        // Fast combat scales each wait to 30%, so 500 ms becomes 150 ms. toLong truncates the
        // fraction, so 5 ms becomes 1 ms.
        delay((ms * factor).toLong())
    }

    private fun consumeWeaponDurability(unit: UnitCharacter) {
        if (unit.weaponType == WeaponType.NONE) return
        unit.weaponDurability = maxOf(0, unit.weaponDurability - 1)
        // A weapon at zero durability breaks. Its type becomes NONE, so later calls return at the
        // first check and never lower durability again.
        if (unit.weaponDurability == 0) {
            // The old name is read before it is overwritten so the message names the weapon that
            // broke.
            val oldWep = unit.weaponName
            unit.weaponType = WeaponType.NONE
            unit.weaponName = "壊れた武器"
            showGameMessage("${unit.name}の${oldWep}が壊れました！", persistent = true)
        }
    }

}
