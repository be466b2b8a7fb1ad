/*
 * Acceptance tests, one per player-facing job, each driving the app through touches and the
 * on-screen pad from a real launch or a seeded suspend save. Most tests resume a hand-built
 * stage-1 layout, act through GameHarness, then assert on state names, unit fields, gold and saved
 * preferences. Timing-dependent steps such as combat animation, enemy phase and queued messages
 * are moved forward with advance().
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.GameView.TerrainType
import com.example.GameView.WeaponType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** shared/JOBS.md の各ジョブを、アプリの起動からタッチで動かす。 */
@RunWith(RobolectricTestRunner::class)
class JobsTest : GameHarness() {
    /**
     * Kept alive in most stage-1 setups so that defeating the other enemies does not end the
     * stage. RulesTest shows that when it is left out, the last kill leads straight into the clear
     * dialogue. The boss sits at (2,10), which job02 shows to be a castle cell.
     */
    private val boss = enemy("将軍ヴァルク", 2, 10, className = "将軍", weapon = WeaponType.LANCE)

    /**
     * With no `suspend_active` in the preferences, Continue leaves the title screen as it is.
     */
    @Test
    fun job01_titleScreen_continueDoesNothingWithoutSuspendedGame() {
        launch()
        assertEquals("TITLE", state)
        press("titleBtnContinue")
        assertEquals("TITLE", state)
    }

    /**
     * Checks that the launcher entry is MainActivity, and that starting a game builds the 12-cell
     * stage-1 map with five allies, a recruitable Annette and a boss on a castle. It also checks
     * that this suspend data is written at once, before any turn is played.
     */
    @Test
    fun job02_newGame_buildsStage1FromLauncherStart_andAutosaves() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
        assertEquals(MainActivity::class.java.name, launcher?.component?.className)
        launch()
        press("titleBtnNewGame")
        assertEquals("STORY_DIALOGUE", state)
        assertEquals(12, get<Int>("mapSize"))
        assertEquals(setOf("リュカ", "カイン", "マリア", "レオ", "リン"), units.filter { it.isAlly }.map { it.name }.toSet())
        val recruit = unit("アネット")
        assertTrue(!recruit.isAlly && recruit.canBePersuaded && recruit.persuadeBy == "リュカ")
        val boss = unit("将軍ヴァルク")
        assertEquals(TerrainType.CASTLE, view.getTerrainAt(boss.mapX, boss.mapY))
        assertTrue(prefs.getBoolean("suspend_active", false))
        assertEquals(units.size, prefs.getInt("suspend_unit_count", 0))
    }

    /**
     * A tap anywhere moves the dialogue on one line. A presses advance it to the end, after which
     * turn 1 begins with the chapter message shown or queued.
     */
    @Test
    fun job03_storyDialogue_advancesByTapAndA_thenBattleStarts() {
        launch()
        press("titleBtnNewGame")
        val lines = get<List<GameView.DialogueLine>>("storyDialogues")
        assertEquals("リュカ", lines.first().speaker)
        assertTrue(lines.any { it.speaker == "将軍ヴァルク" && it.faceName == "将軍ヴァルク" && !it.isLeft })
        tap(600f, 600f)
        assertEquals(1, get<Int>("currentStoryIndex"))
        while (state == "STORY_DIALOGUE") press("btnA")
        assertEquals("PLAYER_SELECT", state)
        assertEquals(1, get<Int>("currentTurn"))
        assertTrue(messages.contains("【第 1 章】戦闘開始！⚔️"))
    }

    /**
     * Resuming stage 2 puts units at (12,12) and (13,13), which only fit on its 15-cell map. The
     * restored list must equal the saved one field by field, and no unit may end up on a wall.
     */
    @Test
    fun job04_continue_restoresStageMapTurnGoldAndUnits() {
        val saved = listOf(ally("リュカ", 12, 12, level = 4, hp = 15, maxHp = 25), ally("カイン", 3, 3, str = 9),
            enemy("中隊長ゼーレ", 13, 13), enemy("帝国剣兵", 10, 13, hp = 7, maxHp = 21))
        resume(2, saved, turn = 3, gold = 777)
        assertEquals("PLAYER_SELECT", state)
        assertEquals(listOf(2, 3, 777, 15), listOf("currentStage", "currentTurn", "gold", "mapSize").map { get<Int>(it) })
        assertEquals(TerrainType.CASTLE, view.getTerrainAt(13, 13))
        assertEquals(saved, units)
        assertTrue(units.all { view.getTerrainAt(it.mapX, it.mapY) != TerrainType.WALL })
    }

    @Test
    fun job05_loadSave_activeSlotStartsItsStageWithCarriedHeroes() {
        // Slot keys are one-based, so slot 2 is picked with pressSlot(1). Only Lucas gets carried
        // stats; his hp comes back equal to the stored max of 30, not a separate value.
        prefs.edit().putBoolean("slot_active_2", true).putInt("slot_stage_2", 3).putInt("slot_gold_2", 2222)
            .putStringSet("slot_dead_units_2", setOf("レオ")).putStringSet("slot_recruited_units_2", setOf("アネット"))
            .putInt("slot_unit_2_リュカ_level", 5).putInt("slot_unit_2_リュカ_maxHp", 30).commit()
        launch()
        press("titleBtnLoadSlot")
        assertEquals("SLOT_SELECT_START", state)
        pressSlot(1)
        assertEquals("STORY_DIALOGUE", state)
        assertEquals(listOf(3, 2222, 18), listOf("currentStage", "gold", "mapSize").map { get<Int>(it) })
        assertNull(unitOrNull("レオ"))
        assertTrue(unit("アネット").isAlly)
        assertEquals(listOf(5, 30, 30), unit("リュカ").let { listOf(it.level, it.maxHp, it.hp) })
    }

    /**
     * From x = 2, fourteen Right presses would pass the last column 14, so the cursor stops there.
     * The camera then sits at 14 − 5 = 9, clamped to 4.
     */
    @Test
    fun job06_cursor_dpadStopsAtEdge_cameraFollows_tapMovesAndConfirms() {
        resume(2, listOf(ally("リュカ", 2, 2), enemy("中隊長ゼーレ", 13, 13)))
        repeat(14) { press("btnRight") }
        assertEquals(14, get<Int>("cursorX"))
        // 15マスの地図を11マスの視界で見ているので、左端の列は地図の x = 4
        tap(get<Float>("mapLeft") + 5f, get<Float>("mapTop") + get<Float>("cellSize") * 2.5f)
        assertEquals(listOf(4, 2), listOf(get<Int>("cursorX"), get<Int>("cursorY")))
        // The first tap only moves the cursor back to (2,2); the second, on the unit's own cell,
        // selects it.
        tapCell(2, 2)
        assertEquals("PLAYER_SELECT", state)
        tapCell(2, 2)
        assertEquals("PLAYER_MOVE_HIGHLIGHT", state)
    }

    /**
     * With move 3 from (2,2), the diagonal (1,1) is in range, the enemy's cell (4,2) is not, and
     * (5,2) beyond it is not either. Tapping far outside the range does nothing, and a highlighted
     * cell moves the unit and opens its menu.
     */
    @Test
    fun job07_move_showsRange_movesOnHighlightedCell_ignoresOthers() {
        resume(1, listOf(ally("リュカ", 2, 2, move = 3), enemy("帝国剣兵", 4, 2), boss))
        select(2, 2)
        assertEquals("PLAYER_MOVE_HIGHLIGHT", state)
        val tiles = get<List<Pair<Int, Int>>>("highlightedTiles")
        assertTrue(tiles.containsAll(listOf(2 to 2, 3 to 2, 1 to 1)))
        assertFalse(tiles.contains(0 to 2) || tiles.contains(4 to 2) || tiles.contains(5 to 2))
        select(8, 8)
        assertEquals("PLAYER_MOVE_HIGHLIGHT", state)
        select(3, 2)
        assertEquals("PLAYER_ACTION_MENU", state)
        assertEquals(3 to 2, unit("リュカ").let { it.mapX to it.mapY })
    }

    /**
     * Targets are listed in this order: (3,2) then (2,1). One Down moves to the lancer at y = 1,
     * and a second Down wraps back to the swordsman. With str 20 against hp 10 and def 0, he
     * falls, which gives the asserted 300 gold (1500 → 1800), 65 exp and one point of durability
     * used (40 → 39).
     */
    @Test
    fun job08_attack_cyclesTargets_fightsAndDefeatsForGoldAndExp() {
        resume(1, listOf(ally("リュカ", 2, 2, str = 20, skill = 30, speed = 10), ally("カイン", 1, 3),
            enemy("帝国剣兵", 3, 2, hp = 10, def = 0), enemy("帝国槍兵", 2, 1), boss))
        actInPlace(2, 2, "こうげき")
        assertEquals("PLAYER_TARGET_SELECT", state)
        assertEquals(listOf(3 to 2, 2 to 1), get<List<Pair<Int, Int>>>("targetableTiles"))
        press("btnDown")
        assertEquals(1, get<Int>("cursorY"))
        press("btnDown", "btnA")
        assertEquals("COMBAT_ANIMATION", state)
        advance(5000)
        assertNull(unitOrNull("帝国剣兵"))
        assertEquals(1800, get<Int>("gold"))
        val lucas = unit("リュカ")
        assertEquals(listOf(65, 39), listOf(lucas.exp, lucas.weaponDurability))
        assertTrue(lucas.isFinished)
        assertEquals("PLAYER_SELECT", state)
    }

    /**
     * Starting from 90 exp, the kill crosses the level threshold. At least three stats rise, and
     * entry 3 of the rise flags tracks speed.
     */
    @Test
    fun job09_levelUp_showsRaisedStats_tapCloses() {
        resume(1, listOf(ally("リュカ", 2, 2, str = 20, skill = 30, exp = 90), ally("カイン", 1, 3),
            enemy("帝国剣兵", 3, 2, hp = 10, def = 0), boss))
        // Taken as a copy because the level-up changes the live unit object in place.
        val before = unit("リュカ").copy()
        actInPlace(2, 2, "こうげき")
        press("btnA")
        advance(5000)
        assertEquals("LEVEL_UP_SCREEN", state)
        val lucas = unit("リュカ")
        assertEquals(2, lucas.level)
        val rises = get<BooleanArray>("levelUpRises")
        assertTrue(rises.count { it } >= 3)
        assertEquals(rises[3], lucas.speed > before.speed)
        tap(600f, 600f)
        assertEquals("PLAYER_SELECT", state)
        assertTrue(lucas.isFinished)
    }

    /**
     * Lucas at 20/30 is healed up to exactly his max of 30. Maria gains 25 exp and uses one staff
     * charge.
     */
    @Test
    fun job10_heal_withStaff_cappedAtMaxHp_givesExp() {
        resume(1, listOf(ally("リュカ", 2, 2, hp = 20, maxHp = 30),
            ally("マリア", 2, 3, className = "シスター", magic = 5, weapon = WeaponType.STAFF, weaponName = "ライブのつえ"), boss))
        // Maria acts from her own cell. The following A confirms Lucas, who stands next to her, as
        // the target.
        actInPlace(2, 3, "回復")
        press("btnA")
        assertEquals(30, unit("リュカ").hp)
        val maria = unit("マリア")
        assertEquals(listOf(25, 39), listOf(maria.exp, maria.weaponDurability))
        assertTrue(maria.isFinished)
    }

    /**
     * The shop opens from (7,5). B leaves it for the action menu. The fourth item cannot be
     * equipped by a Lord, so it is refused and the shop stays open. The first item costs 300 (1500
     * → 1200), re-equips the iron sword, and ends the unit's action. The test expects strength to
     * read 8 afterwards, up from the default 5.
     */
    @Test
    fun job11_shop_refusesUnusableWeapon_buysAndEquips_BReturnsToMenu() {
        resume(1, listOf(ally("リュカ", 7, 4), boss))
        moveAndChoose(7, 4, 7, 5, "武器店")
        assertEquals("SHOP_MENU", state)
        press("btnB")
        assertEquals("PLAYER_ACTION_MENU", state)
        choose("武器店")
        press("btnDown", "btnDown", "btnDown", "btnA")
        assertTrue(messages.contains("この武器は装備できません！"))
        assertEquals("SHOP_MENU", state)
        press("btnUp", "btnUp", "btnUp", "btnA")
        val lucas = unit("リュカ")
        assertEquals(listOf(1200, 8), listOf(get<Int>("gold"), lucas.str))
        assertEquals("てつのけん", lucas.weaponName)
        assertEquals("PLAYER_SELECT", state)
    }

    /**
     * Talking is done from (6,6), next to Annette, by her named partner Lucas. The second dialogue
     * line is hers. Once the dialogue ends she is an ally and can no longer be talked over.
     */
    @Test
    fun job12_talk_recruitsEnemyAfterItsDialogue() {
        resume(1, listOf(ally("リュカ", 5, 6), enemy("アネット", 7, 6, persuadeBy = "リュカ"), boss))
        moveAndChoose(5, 6, 6, 6, "話す")
        assertEquals("STORY_DIALOGUE", state)
        assertEquals("アネット", get<List<GameView.DialogueLine>>("storyDialogues")[1].speaker)
        tapThroughDialogue()
        assertEquals("PLAYER_SELECT", state)
        val annette = unit("アネット")
        assertTrue(annette.isAlly && !annette.canBePersuaded)
    }

    /**
     * No boss here. Lucas seizing the castle at (2,10) plays the after-stage dialogue, adds 500
     * gold (1500 → 2000), and clears the suspend flag.
     */
    @Test
    fun job13_seize_withLucasOnCastle_clearsStageFor500Gold() {
        resume(1, listOf(ally("リュカ", 3, 10), enemy("帝国剣兵", 8, 2)))
        moveAndChoose(3, 10, 2, 10, "制圧")
        assertEquals("STORY_DIALOGUE", state)
        assertFalse(get<Boolean>("storyIsPreStage"))
        tapThroughDialogue()
        assertEquals("STAGE_CLEAR_SAVE", state)
        assertEquals(2000, get<Int>("gold"))
        assertFalse(prefs.getBoolean("suspend_active", true))
    }

    /**
     * Waiting finishes the unit. Only when the last ally waits does the player phase end; after
     * the enemy phase, turn 2 begins with every ally's finished flag reset.
     */
    @Test
    fun job14_wait_finishesUnit_lastOneStartsEnemyPhase() {
        resume(1, listOf(ally("リュカ", 2, 2), ally("カイン", 2, 4), boss))
        actInPlace(2, 2, "たいき")
        assertTrue(unit("リュカ").isFinished)
        assertTrue(get<Boolean>("isPlayerTurnState"))
        actInPlace(2, 4, "たいき")
        assertFalse(get<Boolean>("isPlayerTurnState"))
        advance(10000)
        assertEquals(2, get<Int>("currentTurn"))
        assertFalse(unit("リュカ").isFinished)
    }

    @Test
    fun job15_cancel_stepsBack_andOpensStatusOnUnit() {
        resume(1, listOf(ally("リュカ", 2, 2), boss))
        select(2, 2)
        select(3, 2)
        press("btnB")
        assertEquals("PLAYER_MOVE_HIGHLIGHT", state)
        assertEquals(2 to 2, unit("リュカ").let { it.mapX to it.mapY })
        press("btnB")
        assertEquals("PLAYER_SELECT", state)
        press("btnB")
        assertEquals("CHARACTER_STATUS", state)
        assertEquals("リュカ", get<GameView.UnitCharacter?>("selectedUnit")?.name)
        press("btnA")
        assertEquals("PLAYER_SELECT", state)
    }

    /**
     * Only Kain is next to the swordsman, so he drops from 10 to 4 while Lucas stays at 20. The
     * archer moves left, the boss holds its castle, and the mage's hp goes from 10 to 14. The new
     * turn number is also written to the suspend data.
     */
    @Test
    fun job16_turnEnd_enemyPhaseAttacksAdvancesHealsThenNextTurnSaved() {
        resume(1, listOf(ally("リュカ", 2, 2), ally("カイン", 2, 4, hp = 10, def = 5),
            enemy("帝国剣兵", 2, 3, hp = 50, str = 6, skill = 50, def = 20), enemy("帝国弓兵", 8, 2, str = 0),
            enemy("帝国魔道士", 4, 9, hp = 10, maxHp = 20), boss))
        press("btnTurnEnd")
        assertFalse(get<Boolean>("isPlayerTurnState"))
        advance(30000)
        assertEquals(20, unit("リュカ").hp)
        assertEquals(4, unit("カイン").hp)
        assertTrue(unit("帝国弓兵").mapX < 8)
        assertEquals(2 to 10, unit("将軍ヴァルク").let { it.mapX to it.mapY })
        assertEquals(14, unit("帝国魔道士").hp)
        assertEquals(listOf(2, 2), listOf(get<Int>("currentTurn"), prefs.getInt("suspend_turn", 0)))
        assertEquals("PLAYER_SELECT", state)
    }

    /**
     * NATIVE graphics is needed so that drawing produces real pixels. (8,6), two cells from the
     * axe user, changes colour when the danger overlay is switched on; (10,2), far away, does not.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job17_dangerArea_rangeButtonTintsCellsEnemiesCanAttack() {
        resume(1, listOf(ally("リュカ", 2, 2), enemy("帝国剣兵", 6, 6, weapon = WeaponType.AXE)))
        val inside = cellPixel(8, 6)
        val outside = cellPixel(10, 2)
        press("btnRangeToggle")
        assertTrue(get<Boolean>("settingsShowDangerArea"))
        assertNotEquals(inside, cellPixel(8, 6))
        assertEquals(outside, cellPixel(10, 2))
    }

    /**
     * Samples 6 px inside the cell's top-left corner with no camera offset, so it assumes the view
     * shows the map from column 0 and row 0.
     */
    private fun cellPixel(x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val size = get<Float>("cellSize")
        return bitmap.getPixel((get<Float>("mapLeft") + x * size + 6).toInt(), (get<Float>("mapTop") + y * size + 6).toInt())
    }

    /**
     * The expected values show the defaults each button flips: grid off, fast combat on, danger
     * area on.
     */
    @Test
    fun job18_settings_togglesAndClose() {
        resume(1, listOf(ally("リュカ", 2, 2), boss))
        press("btnSettings")
        assertTrue(get<Boolean>("isSettingsMenuOpen"))
        press("btnToggleGrid", "btnToggleFast", "btnToggleDanger")
        assertEquals(listOf(false, true, true),
            listOf("settingsShowGrid", "settingsFastCombat", "settingsShowDangerArea").map { get<Boolean>(it) })
        press("btnCloseSettings")
        assertFalse(get<Boolean>("isSettingsMenuOpen"))
    }

    /**
     * Clear-screen slot 0 writes slot 1, storing the next stage (2). Going on opens stage 2's
     * 15-cell map, with Lucas's level and strength carried over.
     */
    @Test
    fun job19_stageClear_saveToSlot_thenNextLargerStageCarriesHeroes() {
        resume(1, listOf(ally("リュカ", 3, 10, level = 7, str = 15), enemy("帝国剣兵", 8, 2)))
        moveAndChoose(3, 10, 2, 10, "制圧")
        tapThroughDialogue()
        pressSlot(0)
        assertTrue(prefs.getBoolean("slot_active_1", false))
        assertEquals(2, prefs.getInt("slot_stage_1", 0))
        press("btnClearNextStage")
        assertEquals("STORY_DIALOGUE", state)
        assertEquals(listOf(2, 15), listOf(get<Int>("currentStage"), get<Int>("mapSize")))
        assertEquals(listOf(7, 15), unit("リュカ").let { listOf(it.level, it.str) })
    }

    /**
     * Lucas has 1 hp, no speed and no defence, so the counter attack defeats him. That leads to
     * the game-over screen, and a tap returns to the title.
     */
    @Test
    fun job20_defeat_lucasFalls_gameOver_tapReturnsToTitle() {
        resume(1, listOf(ally("リュカ", 2, 2, hp = 1, speed = 0, def = 0), ally("カイン", 1, 3),
            enemy("帝国剣兵", 3, 2, hp = 60, str = 20, skill = 50, def = 20), boss))
        actInPlace(2, 2, "こうげき")
        press("btnA")
        advance(6000)
        assertEquals("GAME_OVER", state)
        tap(600f, 600f)
        assertEquals("TITLE", state)
    }

    /**
     * Right after a new game, the journey message is on screen and the chapter message waits in
     * the queue. After 2400 ms the queued one has taken its place.
     */
    @Test
    fun job21_messages_queueAndShowOneAtATime() {
        launch()
        newGame()
        assertEquals("新たな王国奪還への旅が始まります...", get<String?>("gameMessageText"))
        assertEquals(listOf("【第 1 章】戦闘開始！⚔️"), get<List<Pair<String, Boolean>>>("messageQueue").map { it.first })
        advance(2400)
        assertEquals("【第 1 章】戦闘開始！⚔️", get<String?>("gameMessageText"))
    }
}
