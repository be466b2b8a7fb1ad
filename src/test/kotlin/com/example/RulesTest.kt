/*
 * Checks the rules the job tests rely on: combat maths, movement range, weapon classes,
 * experience, durability, shop refusals, talk eligibility and save round-trips. Some checks build
 * GameView's BattleSession directly or call private methods through invoke(). Others resume a
 * seeded stage and play it through GameHarness. Cell positions refer to the stage-1 terrain named
 * in the section comments.
 */
package com.example

import com.example.GameView.WeaponType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ジョブが頼る規則・分岐・エラー経路。 */
@RunWith(RobolectricTestRunner::class)
class RulesTest : GameHarness() {
    /**
     * As in JobsTest, this keeps one enemy alive so that a kill does not clear the stage.
     */
    private val boss = enemy("将軍ヴァルク", 2, 10, className = "将軍", weapon = WeaponType.LANCE)

    /**
     * Takes the first declared method with a matching name, so overloads are not told apart.
     * Arguments are passed positionally, and private methods can be reached this way.
     */
    private fun invoke(name: String, vararg args: Any): Any? =
        GameView::class.java.declaredMethods.first { it.name == name }.let {
            it.isAccessible = true
            it.invoke(view, *args)
        }

    // --- 戦闘計算: 三すくみ、ダメージ、命中、反撃、追撃 (第1章の地図: (3,2),(4,2) 平地 / (6,2) 森 / (7,3) 砦) ---

    @Test
    fun battle_weaponTriangleDamageHitAndDoubling() {
        // launch is needed because BattleSession is built on the live view, which reads its
        // terrain.
        launch()
        assertEquals(1 to 20, GameView.getTriangleBonus(WeaponType.SWORD, WeaponType.AXE))
        assertEquals(-1 to -20, GameView.getTriangleBonus(WeaponType.SWORD, WeaponType.LANCE))
        assertEquals(0 to 0, GameView.getTriangleBonus(WeaponType.BOW, WeaponType.SWORD))
        // Sword against lance costs the attacker per the triangle pairs asserted above. With speed
        // 9 against 5 the attacker doubles, and the defender does not.
        val s = view.BattleSession(ally("リュカ", 3, 2, str = 7, skill = 5, speed = 9),
            enemy("帝国槍兵", 4, 2, str = 7, skill = 5, speed = 5, weapon = WeaponType.LANCE))
        assertEquals(listOf(6, 65, 8, 92), listOf(s.attackerDmg, s.attackerHit, s.defenderDmg, s.defenderHit))
        assertTrue(s.attackerWillDouble)
        assertFalse(s.defenderWillDouble)
    }

    @Test
    fun battle_counterNeedsRangeAndNoStaff() {
        launch()
        // A bow at distance 2 (3 → 5) is out of the sword's range 1. The defender then has zero
        // damage and hit, and does not double even with speed 20.
        val outOfRange = view.BattleSession(ally("レオ", 3, 2, weapon = WeaponType.BOW, minRange = 2, maxRange = 2),
            enemy("帝国剣兵", 5, 2, speed = 20))
        assertEquals(listOf(0, 0), listOf(outOfRange.defenderDmg, outOfRange.defenderHit))
        assertFalse(outOfRange.defenderWillDouble)
        val staff = view.BattleSession(enemy("帝国剣兵", 3, 2), ally("マリア", 4, 2, weapon = WeaponType.STAFF))
        assertEquals(0, staff.defenderDmg)
        val magic = view.BattleSession(ally("リン", 3, 2, str = 1, magic = 9, weapon = WeaponType.MAGIC), enemy("帝国剣兵", 4, 2))
        // The expected value is written as the sum it comes from: magic 9, plus 5, minus the
        // defender's 5.
        assertEquals(9 + 5 - 5, magic.attackerDmg)
    }

    @Test
    fun battle_defenderOutOfRangeNeitherCountersNorWearsItsWeapon() {
        // The same out-of-range case, played through a real battle: the log has no counter line,
        // and the enemy's weapon stays at the seeded durability of 40.
        resume(1, listOf(ally("レオ", 3, 2, className = "アーチャー", weapon = WeaponType.BOW, minRange = 2, maxRange = 2),
            ally("カイン", 1, 3), enemy("帝国剣兵", 5, 2, hp = 50, def = 20), boss))
        actInPlace(3, 2, "こうげき")
        press("btnA")
        // The reference is taken before the animation runs, so the log can still be read
        // afterwards whatever happens to the field.
        val session = get<GameView.BattleSession>("currentBattle")
        advance(6000)
        assertFalse(session.log.toString(), session.log.any { it.contains("反撃") })
        assertEquals(40, unit("帝国剣兵").weaponDurability)
    }

    /**
     * (8,8) is not among the targets, so tapping it leaves target selection open; only the
     * adjacent (3,2) starts combat.
     */
    @Test
    fun attack_onlyAListedTargetIsFought() {
        resume(1, listOf(ally("リュカ", 2, 2), ally("カイン", 1, 3), enemy("帝国剣兵", 3, 2), enemy("帝国槍兵", 8, 8), boss))
        actInPlace(2, 2, "こうげき")
        select(8, 8)
        assertEquals("PLAYER_TARGET_SELECT", state)
        select(3, 2)
        assertEquals("COMBAT_ANIMATION", state)
    }

    @Test
    fun battle_terrainBonusesAndClamps() {
        launch()
        // The defender at (7,3) is on the fort named in the header, and the expectation adds 2 to
        // its defence: 5 + 5 − 7 = 3.
        val onFort = view.BattleSession(ally("リュカ", 6, 3, str = 5), enemy("帝国剣兵", 7, 3, def = 5))
        assertEquals(5 + 5 - (5 + 2), onFort.attackerDmg)
        val inForest = view.BattleSession(ally("リュカ", 5, 2, skill = 5), enemy("帝国剣兵", 6, 2, speed = 5))
        // The defender stands on the forest cell (6,2). The last term of the expected hit is the
        // forest's 20.
        assertEquals(85 + 10 - 10 - 20, inForest.attackerHit)
        // Hit is capped at 100 for a very skilled attacker and kept at 5 against a very fast
        // defender.
        val sure = view.BattleSession(ally("リュカ", 3, 2, skill = 50), enemy("帝国剣兵", 4, 2, skill = 0, speed = 0))
        assertEquals(listOf(100, 5), listOf(sure.attackerHit, view.BattleSession(enemy("帝国剣兵", 4, 2, skill = 0),
            ally("リュカ", 3, 2, speed = 60)).attackerHit))
    }

    // --- 移動範囲: 地形コスト、壁、敵は通れない、味方は通れるが止まれない、自分のマスは残る ---

    @Test
    fun moveRange_terrainCostsWallsAndBlockers() {
        // With move 2 from (5,2), Lucas can pass Kain at (4,2) to reach (3,2) but cannot stop
        // there. The enemy at (5,3) blocks that cell and (5,4) beyond it. (7,2) lies past the
        // forest at (6,2) and is also out of reach.
        resume(1, listOf(ally("リュカ", 5, 2, move = 2), ally("カイン", 4, 2), enemy("帝国剣兵", 5, 3), boss))
        select(5, 2)
        val tiles = get<List<Pair<Int, Int>>>("highlightedTiles")
        assertTrue(tiles.containsAll(listOf(5 to 2, 6 to 2, 3 to 2, 6 to 1)))
        for (cell in listOf(7 to 2, 5 to 3, 5 to 4, 4 to 2, 5 to 0)) assertFalse("$cell", tiles.contains(cell))
    }

    @Test
    fun canEquipWeapon_classesAndTheirTypes() {
        launch()
        // Each class is checked against every weapon type. The Dragon Knight's row is every type
        // but staff.
        val allowed = mapOf(
            "アーチャー" to setOf(WeaponType.BOW), "ロード" to setOf(WeaponType.SWORD),
            "ソシアルナイト" to setOf(WeaponType.LANCE, WeaponType.SWORD), "魔道士" to setOf(WeaponType.MAGIC),
            "シスター" to setOf(WeaponType.STAFF), "ドラゴンナイト" to WeaponType.values().toSet() - WeaponType.STAFF)
        for ((className, types) in allowed) for (type in WeaponType.values()) {
            assertEquals("$className $type", type in types, invoke("canEquipWeapon", className, type))
        }
    }

    // --- 経験値とレベルアップ ---

    @Test
    fun gainExp_levelsOncePerCallAndKeepsTheRest() {
        // Starting from 0, 99 exp is not enough for a level. Starting from 90, adding 250 raises
        // only one level per call and keeps the rest: 340 − 100 = 240.
        val u = ally("リュカ", 2, 2, exp = 90)
        assertFalse(u.copy(exp = 0).gainExp(99))
        assertTrue(u.gainExp(250))
        assertEquals(listOf(2, 240), listOf(u.level, u.exp))
    }

    @Test
    fun levelUpRoll_atLeastThreeStatsRise_staffUsersGrowMagic() {
        launch()
        // Rolls are random, so the check runs 30 times on a fresh unit. Entries 0–4 of the rise
        // flags line up with max hp, magic, skill, speed and defence, and strength never rises for
        // this staff user.
        repeat(30) {
            val u = ally("マリア", 2, 2, className = "シスター", weapon = WeaponType.STAFF)
            invoke("triggerLevelUpDisplay", u)
            val rises = get<BooleanArray>("levelUpRises")
            assertTrue(rises.count { it } >= 3)
            assertEquals(listOf(rises[0], rises[1], rises[2], rises[3], rises[4], false),
                listOf(u.maxHp > 20, u.magic > 0, u.skill > 5, u.speed > 5, u.def > 5, u.str > 5))
        }
        assertEquals("LEVEL_UP_SCREEN", state)
    }

    @Test
    fun levelUpOnTheLastEnemy_closingItClearsTheStage() {
        // Without the boss, the kill that triggers the level-up is also the last one. Closing the
        // screen goes straight to the after-stage dialogue.
        resume(1, listOf(ally("リュカ", 2, 2, str = 20, skill = 30, exp = 90), ally("カイン", 1, 3),
            enemy("帝国剣兵", 3, 2, hp = 10, def = 0)))
        actInPlace(2, 2, "こうげき")
        press("btnA")
        advance(5000)
        assertEquals("LEVEL_UP_SCREEN", state)
        tap(600f, 600f)
        assertEquals("STORY_DIALOGUE", state)
        assertFalse(get<Boolean>("storyIsPreStage"))
    }

    @Test
    fun enemyPhase_lastEnemyFallingOnTheCounterClearsTheStage() {
        // Ending the turn lets the lone enemy attack. The counter from Lucas defeats it, which
        // clears the stage in the middle of the enemy phase and drops the suspend data.
        resume(1, listOf(ally("リュカ", 2, 2, str = 30, skill = 50, def = 20), enemy("帝国剣兵", 3, 2, hp = 5, str = 1, def = 0)))
        press("btnTurnEnd")
        advance(20000)
        assertEquals("STORY_DIALOGUE", state)
        tapThroughDialogue()
        assertEquals("STAGE_CLEAR_SAVE", state)
        assertFalse(prefs.getBoolean("suspend_active", true))
    }

    // --- 武器の耐久と店の断り ---

    @Test
    fun weaponDurability_lastUseBreaksIt() {
        // With one use left, the break message is queued within 600 ms. After combat the weapon
        // reads as type NONE, named "壊れた武器", with 0 durability.
        resume(1, listOf(ally("リュカ", 2, 2, skill = 30), ally("カイン", 1, 3), enemy("帝国剣兵", 3, 2, hp = 50), boss),
            durability = 1)
        actInPlace(2, 2, "こうげき")
        press("btnA")
        advance(600)
        assertTrue(messages.contains("リュカのてつのけんが壊れました！"))
        advance(6000)
        val lucas = unit("リュカ")
        assertEquals(listOf<Any>(WeaponType.NONE, "壊れた武器", 0), listOf(lucas.weaponType, lucas.weaponName, lucas.weaponDurability))
    }

    @Test
    fun shop_refusesWhenGoldIsShort() {
        // 100 gold is less than the first item's 300 (see job11), so the purchase is refused and
        // gold, weapon and shop screen stay as they were.
        resume(1, listOf(ally("リュカ", 7, 4), boss), gold = 100)
        moveAndChoose(7, 4, 7, 5, "武器店")
        press("btnA")
        assertTrue(messages.contains("ゴールドが足りません！"))
        assertEquals(100, get<Int>("gold"))
        assertEquals("てつのけん", unit("リュカ").weaponName)
        assertEquals("SHOP_MENU", state)
    }

    @Test
    fun fastCombat_shortensTheBattle() {
        // With fast combat on, the same fight has ended within 1500 ms, where the normal tests
        // wait 5000.
        resume(1, listOf(ally("リュカ", 2, 2, skill = 30), ally("カイン", 1, 3), enemy("帝国剣兵", 3, 2, hp = 50), boss))
        press("btnSettings", "btnToggleFast", "btnCloseSettings")
        actInPlace(2, 2, "こうげき")
        press("btnA")
        advance(1500)
        assertEquals("PLAYER_SELECT", state)
    }

    // --- 会話: 説得できるのは名指しの味方だけ ---

    @Test
    fun talk_offeredOnlyToTheNamedTalker() {
        // Kain stands next to Annette at (6,6), but she names Lucas, so Talk is not offered.
        resume(1, listOf(ally("リュカ", 2, 2), ally("カイン", 5, 6), enemy("アネット", 7, 6, persuadeBy = "リュカ"), boss))
        select(5, 6)
        select(6, 6)
        assertFalse(get<List<String>>("menuOptions").contains("話す"))
    }

    // --- 保存: スロットと中断データの往復 ---

    @Test
    fun saveSlot_roundTripThroughStageClearAndLoadSave() {
        // Index 2 writes slot 3. Destroying the activity and relaunching forces the load to read
        // the preferences. The gold of 2000 is 1500 plus the 500 seize reward.
        resume(1, listOf(ally("リュカ", 3, 10, level = 7, str = 15), ally("カイン", 3, 9, level = 3), enemy("帝国剣兵", 8, 2)))
        moveAndChoose(3, 10, 2, 10, "制圧")
        tapThroughDialogue()
        pressSlot(2)
        press("btnClearBackTitle")
        assertEquals("TITLE", state)
        controller.pause().stop().destroy()
        launch()
        press("titleBtnLoadSlot")
        pressSlot(2)
        assertEquals(listOf(2, 2000), listOf(get<Int>("currentStage"), get<Int>("gold")))
        assertEquals(listOf(7, 15, 3), listOf(unit("リュカ").level, unit("リュカ").str, unit("カイン").level))
    }

    @Test
    fun saveSlot_keepsTheUnitRecruitedOnTheClearedStage() {
        // Annette is recruited and the stage is then seized in the same stage. The slot keeps her
        // as an ally at her level of 4.
        resume(1, listOf(ally("リュカ", 3, 10), enemy("アネット", 1, 10, level = 4, persuadeBy = "リュカ"), enemy("帝国剣兵", 8, 2)))
        moveAndChoose(3, 10, 2, 10, "話す")
        tapThroughDialogue()
        actInPlace(2, 10, "制圧")
        tapThroughDialogue()
        pressSlot(0)
        controller.pause().stop().destroy()
        launch()
        press("titleBtnLoadSlot")
        pressSlot(0)
        assertEquals(2, get<Int>("currentStage"))
        assertEquals(true to 4, unit("アネット").let { it.isAlly to it.level })
    }

    /**
     * A new game after a clear uses the stage-1 templates: every ally at level 1, Lucas back to
     * strength 7, and Annette an enemy to recruit again.
     */
    @Test
    fun newGame_afterStageClearBackToTitle_startsFromTemplates() {
        resume(1, listOf(ally("リュカ", 3, 10, level = 7, str = 15), ally("アネット", 2, 2, className = "ペガサスナイト", level = 4),
            enemy("帝国剣兵", 8, 2)))
        moveAndChoose(3, 10, 2, 10, "制圧")
        tapThroughDialogue()
        pressSlot(0)
        press("btnClearBackTitle")
        press("titleBtnNewGame")
        assertTrue(units.filter { it.isAlly }.all { it.level == 1 })
        assertEquals(7, unit("リュカ").str)
        val annette = unit("アネット")
        assertTrue(!annette.isAlly && annette.canBePersuaded)
    }

    /**
     * The turn-end autosave must bring back every unit equal to the snapshot taken after the enemy
     * phase, along with turn 2.
     */
    @Test
    fun suspend_roundTripThroughTurnEndAutosaveAndContinue() {
        resume(1, listOf(ally("リュカ", 2, 2), ally("カイン", 3, 3), enemy("帝国剣兵", 6, 2), boss))
        press("btnTurnEnd")
        advance(20000)
        val before = units.map { it.copy() }
        controller.pause().stop().destroy()
        launch()
        press("titleBtnContinue")
        assertEquals(before, units)
        assertEquals(2, get<Int>("currentTurn"))
    }

    /**
     * `slotBackRect` is pressed by field name like the other buttons. Picking an empty slot starts
     * a new game and marks that slot active at stage 1.
     */
    @Test
    fun loadSave_emptySlotStartsNewGameSavedThere_backReturnsToTitle() {
        launch()
        press("titleBtnLoadSlot")
        press("slotBackRect")
        assertEquals("TITLE", state)
        press("titleBtnLoadSlot")
        pressSlot(0)
        assertEquals(listOf("STORY_DIALOGUE", "1"), listOf(state, get<Int>("currentStage").toString()))
        assertTrue(prefs.getBoolean("slot_active_1", false))
        assertEquals(1, prefs.getInt("slot_stage_1", 0))
    }

    // --- ステージクリア: 保存せずに進む / 第20章の後は勝利 ---

    @Test
    fun stageClear_goOnWithoutSaving() {
        // The tap lands at bottom centre, 56 dp above the bottom edge (converted with the display
        // density). It goes on to stage 2 without writing a slot, while the suspend data already
        // records stage 2.
        resume(1, listOf(ally("リュカ", 3, 10), enemy("帝国剣兵", 8, 2)))
        moveAndChoose(3, 10, 2, 10, "制圧")
        tapThroughDialogue()
        tap(view.width / 2f, view.height - 56f * view.resources.displayMetrics.density)
        assertEquals("STORY_DIALOGUE", state)
        assertEquals(2, get<Int>("currentStage"))
        assertFalse(prefs.getBoolean("slot_active_1", false))
        assertEquals(2, prefs.getInt("suspend_stage", 0))
    }

    /**
     * Stage 20 has room for Lucas at (20,2). Seizing it ends on the win screen, and a tap returns
     * to the title.
     */
    @Test
    fun victory_afterStage20_tapReturnsToTitle() {
        resume(20, listOf(ally("リュカ", 20, 2), enemy("帝国剣兵", 3, 3)))
        actInPlace(20, 2, "制圧")
        tapThroughDialogue()
        assertEquals("GAME_WIN", state)
        tap(600f, 600f)
        assertEquals("TITLE", state)
    }
}
