package com.example

import android.content.Context
import android.view.View
import kotlin.math.abs
import kotlin.math.min

class GameView(context: Context) : View(context) {
    private var gameState = GameState.TITLE
    private var isPlayerTurnState = false

    private var selectedUnit: UnitCharacter? = null
    private var originalXBeforeMove = 0
    private var originalYBeforeMove = 0
    private var preMoveX = 0
    private var preMoveY = 0

    private var menuSelectedIndex = 0
    private var menuOptions = mutableListOf<String>()
    private var shopSelectedIndex = 0
    private val shopItems = mutableListOf<ShopItem>()

    private val units = mutableListOf<UnitCharacter>()
    private var currentStage = 0

    private val storyDialogues = mutableListOf<DialogueLine>()
    private var currentStoryIndex = 0
    private var isMidBattleDialogue = false
    private var storyIsPreStage = false

    private var cursorX = 0
    private var cursorY = 0
    private var highlightedTiles = emptyList<Pair<Int, Int>>()
    private var targetableTiles = emptyList<Pair<Int, Int>>()

    private var gold = 0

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

    private fun handleButtonInput(isA: Boolean) {
        // Both buttons are ignored outside the player's turn, so cancel cannot fire during enemy
        // phases either.
        if (!isPlayerTurnState) return

        if (isA) {
            // A Button Action
            when (gameState) {
                GameState.PLAYER_SELECT -> {
                    val clickedUnit = getUnitAt(cursorX, cursorY)
                    if (clickedUnit != null && clickedUnit.isAlly && !clickedUnit.isFinished) {
                        selectedUnit = clickedUnit
                        // The starting tile is recorded before mapX/mapY are overwritten by the
                        // move below.
                        originalXBeforeMove = clickedUnit.mapX
                        originalYBeforeMove = clickedUnit.mapY
                        gameState = GameState.PLAYER_MOVE_HIGHLIGHT
                        highlightedTiles = getMoveRangeTiles(clickedUnit)
                    }
                }
                GameState.PLAYER_MOVE_HIGHLIGHT -> {
                    val unit = selectedUnit ?: return
                    // A press outside the highlighted move range is ignored and the state stays in
                    // PLAYER_MOVE_HIGHLIGHT.
                    if (highlightedTiles.contains(Pair(cursorX, cursorY))) {
                        preMoveX = cursorX
                        preMoveY = cursorY
                        // The unit is placed on the chosen tile before an action is picked. Every
                        // menu check below measures from preMoveX/preMoveY, not from where the
                        // unit started.
                        unit.mapX = preMoveX
                        unit.mapY = preMoveY
                        
                        menuOptions.clear()
                        // Talking needs an enemy that is still persuadable, names this unit in
                        // persuadeBy, and sits at Manhattan distance exactly 1. For example, an
                        // enemy at (3,4) and a unit at (3,5) give 0 + 1 = 1.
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
                        // Staff users get "回復" instead of "こうげき", never both.
                        if (unit.weaponType == WeaponType.STAFF) {
                            val healTargets = units.filter { it.isAlly && it.hp < it.maxHp && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            if (healTargets.isNotEmpty()) {
                                menuOptions.add("回復")
                            }
                        } else {
                            // Range is inclusive Manhattan distance. For a bow (2..2), an adjacent
                            // enemy at distance 1 is not a target.
                            val attackTargets = units.filter { !it.isAlly && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            if (attackTargets.isNotEmpty()) {
                                menuOptions.add("こうげき")
                            }
                        }
                        // "たいき" is always added, so the menu is never empty and index 0 is always
                        // valid.
                        menuOptions.add("たいき")
                        
                        menuSelectedIndex = 0
                        gameState = GameState.PLAYER_ACTION_MENU
                    }
                }
                GameState.PLAYER_ACTION_MENU -> {
                    val selectedOption = menuOptions[menuSelectedIndex]
                    val unit = selectedUnit ?: return
                    when (selectedOption) {
                        "話す" -> {
                            // This repeats the menu's search. If no target is found, the press
                            // acts like waiting.
                            val target = units.find { !it.isAlly && it.canBePersuaded && it.persuadeBy == unit.name && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) == 1 }
                            if (target != null) {
                                // Switch factions immediately
                                target.isAlly = true
                                // The recruited unit joins unfinished, so it can still be selected
                                // in PLAYER_SELECT.
                                target.isFinished = false
                                // Clearing this stops "話す" from being offered for this unit again.
                                target.canBePersuaded = false
                                
                                // Load the persuasion dialogue
                                storyDialogues.clear()
                                currentStoryIndex = 0
                                isMidBattleDialogue = true
                                storyIsPreStage = false
                                // Only "アネット" has her own script. Every other persuadable target
                                // gets the second script.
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
                            val targets = units.filter { !it.isAlly && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) >= unit.minRange && abs(it.mapX - preMoveX) + abs(it.mapY - preMoveY) <= unit.maxRange }
                            targetableTiles = targets.map { Pair(it.mapX, it.mapY) }
                            // With no targets, the state stays in the action menu.
                            if (targetableTiles.isNotEmpty()) {
                                // The cursor starts on the first target in units order.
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
                            // The suspended game is deleted before the clear dialogue starts.
                            deleteSuspendedGame()
                            setupStoryDialogue(currentStage, false)
                            gameState = GameState.STORY_DIALOGUE
                            selectedUnit = null
                        }
                        "たいき" -> {
                            unit.isFinished = true
                            gameState = GameState.PLAYER_SELECT
                            selectedUnit = null
                            checkEndTurnAllActive()
                        }
                    }
                }
                GameState.PLAYER_TARGET_SELECT -> {
                    val unit = selectedUnit ?: return
                    if (unit.weaponType == WeaponType.STAFF) {
                        val targetUnit = getUnitAt(cursorX, cursorY)
                        if (targetUnit != null && targetUnit.isAlly && targetUnit.hp < targetUnit.maxHp) {
                            // Heal is 10 + magic, capped at maxHp. For example, magic 5 on a unit
                            // at 20/30 HP gives +15, and HP ends at 30, not 35.
                            val healAmt = 10 + unit.magic
                            targetUnit.hp = min(targetUnit.maxHp, targetUnit.hp + healAmt)
                            unit.isFinished = true
                            consumeWeaponDurability(unit)
                            showGameMessage("${targetUnit.name}を回復！(+${healAmt}HP)")
                            // gainExp returning true hands control to the level-up display.
                            // selectedUnit is only cleared on the other path.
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
                            startBattleSimulation(unit, attackTarget)
                        }
                    }
                }
                GameState.SHOP_MENU -> {
                    val unit = selectedUnit ?: return
                    val shopItem = shopItems[shopSelectedIndex]
                    // Equip eligibility is checked before gold, so an unusable weapon never costs
                    // anything.
                    if (canEquipWeapon(unit.className, shopItem.type)) {
                        if (gold >= shopItem.cost) {
                            gold -= shopItem.cost
                            unit.weaponType = shopItem.type
                            unit.weaponName = shopItem.name
                            // Buying always resets durability to a full 40, whatever the old
                            // weapon had left.
                            unit.weaponDurability = 40
                            unit.maxDurability = 40
                            when (shopItem.type) {
                                // Bows are fixed at range 2..2. Magic reach comes from the shop
                                // item. Everything else is 1..1.
                                WeaponType.BOW -> { unit.minRange = 2; unit.maxRange = 2 }
                                WeaponType.MAGIC -> { unit.minRange = 1; unit.maxRange = shopItem.range }
                                WeaponType.STAFF -> { unit.minRange = 1; unit.maxRange = 1 }
                                else -> { unit.minRange = 1; unit.maxRange = 1 }
                            }
                            
                            // The bonus goes to magic for staves and to str otherwise, and is
                            // added on top of the current stat.
                            if (shopItem.type == WeaponType.STAFF) unit.magic += shopItem.statsBonus else unit.str += shopItem.statsBonus
                            showGameMessage("${unit.name}は${shopItem.name}を購入・装備！(威力+${shopItem.statsBonus})")
                            // A purchase uses up the unit's action for this turn.
                            unit.isFinished = true
                            gameState = GameState.PLAYER_SELECT
                            selectedUnit = null
                            checkEndTurnAllActive()
                        } else showGameMessage("ゴールドが足りません！", isError = true)
                    } else showGameMessage("この武器は装備できません！", isError = true)
                }
                // A on the status screen just returns to unit selection.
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
}
