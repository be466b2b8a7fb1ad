/*
 * Shared base for the Robolectric tests, which drive the game the way a player would. It boots
 * MainActivity, reaches GameView's private fields by reflection to turn map cells and button names
 * into screen taps, and reads the resulting state back as plain values. It can also seed saved
 * data in the same preferences file the game reads, so a test can start mid-stage. launch() or
 * resume() must run first, because every other helper reads `controller` and `view`. After each
 * tap the main looper is drained, so assertions see the settled state.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** テスト共通: MainActivity を起動し、プレイヤーと同じくタッチで GameView を操作する。 */
open class GameHarness {
    /**
     * Both of these are assigned only in launch(); any helper that runs before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var controller: ActivityController<MainActivity>
    lateinit var view: GameView

    /**
     * Tests both write and inspect saved data through this file. Data must be committed here
     * before launch(), so the game finds it at start.
     */
    val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("regalia_saved_data", Context.MODE_PRIVATE)

    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Building from the package's launcher intent follows the real start path. An empty Intent
        // is the fallback when no launcher entry resolves.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // This relies on MainActivity placing a single GameView as the only child of the content
        // frame.
        view = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        // Gives the view 100 ms of looper time, so anything it posted at start has run before the
        // first tap.
        advance(100)
    }

    /**
     * Moves Robolectric's paused main looper forward by `ms`, firing every delayed task due within
     * that window; animations and enemy phases only progress through this.
     */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Sends DOWN and UP with the same timestamp to the window's decor view, so the touch passes
     * through the normal view hierarchy rather than straight into GameView.
     */
    fun tap(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            controller.get().window.decorView.dispatchTouchEvent(event)
            event.recycle()
        }
        // Runs whatever the touch handling queued, so the caller sees the result without advancing
        // the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** ビューの画面上のボタン (btnA, titleBtnNewGame など) をタップする。 */
    fun press(button: String) = get<RectF>(button).let { tap(it.centerX(), it.centerY()) }

    /**
     * Presses buttons in the order given, each one fully handled before the next.
     */
    fun press(vararg buttons: String) = buttons.forEach { press(it) }

    /** マップのマス (x, y) をタップする。カメラの位置を考えて画面座標にする。 */
    fun tapCell(x: Int, y: Int) {
        // Aims at the centre of the cell relative to the scrolled camera. For example, with size
        // 40, mapLeft 0, camera column 4 and x = 6, the tap lands at 0 + (6 − 4)·40 + 20 = 100.
        val size = get<Float>("cellSize")
        tap(get<Float>("mapLeft") + (x - camera("cursorX")) * size + size / 2,
            get<Float>("mapTop") + (y - camera("cursorY")) * size + size / 2)
    }

    /**
     * Re-creates the camera origin on one axis: the viewport is centred on the cursor and clamped
     * to the map. With mapSize 15, viewport 11 and cursor 14, this gives 14 − 5 = 9, clamped to 15
     * − 11 = 4. A map narrower than the viewport pins the camera at 0.
     */
    private fun camera(axis: String): Int {
        val viewport = get<Int>("viewportSize")
        return (get<Int>(axis) - viewport / 2).coerceIn(0, (get<Int>("mapSize") - viewport).coerceAtLeast(0))
    }

    /** カーソルをマスへ動かし、もう一度のタップで A と同じ決定をする。 */
    fun select(x: Int, y: Int) {
        // The first tap is skipped when the cursor already sits on the cell. tapCell reads the
        // cursor fresh each time, so the confirming tap uses the camera as it is after the cursor
        // moved.
        if (get<Int>("cursorX") != x || get<Int>("cursorY") != y) tapCell(x, y)
        tapCell(x, y)
    }

    /**
     * The index is zero-based into the slot rectangles; the tests show index 0 writing the `_1`
     * slot keys.
     */
    fun pressSlot(index: Int) = get<Array<RectF>>("slotRects")[index].let { tap(it.centerX(), it.centerY()) }

    /** 表示中と待ち行列のメッセージ。 */
    val messages get() = listOfNotNull(get<String?>("gameMessageText")) +
        get<List<Pair<String, Boolean>>>("messageQueue").map { it.first }

    /**
     * Reads a private field declared directly on GameView. An unknown name throws
     * NoSuchFieldException. Because of erasure, a wrong `T` fails only where the value is used,
     * not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(name: String): T = GameView::class.java.getDeclaredField(name).let {
        it.isAccessible = true
        it.get(view) as T
    }

    /**
     * Compared as a string, such as "TITLE", so tests never refer to the state's own type.
     */
    val state get() = get<Any>("gameState").toString()
    val units get() = get<List<GameView.UnitCharacter>>("units")
    /**
     * Throws when no unit has that name, for example after it was defeated; unitOrNull is the form
     * for checking removal.
     */
    fun unit(name: String) = units.first { it.name == name }
    fun unitOrNull(name: String) = units.firstOrNull { it.name == name }

    /** メニューの項目を十字キーで選んで A で決める。 */
    fun choose(option: String) {
        // Presses Down once per position before the option, so this assumes the menu highlight
        // starts on the first entry. An option missing from the menu fails the check with the
        // option and the full list in the message.
        val options = get<List<String>>("menuOptions")
        repeat(options.indexOf(option).also { check(it >= 0) { "$option not in $options" } }) { press("btnDown") }
        press("btnA")
    }

    /** (x, y) のユニットをその場に留めてコマンドを選ぶ。 */
    fun actInPlace(x: Int, y: Int, option: String) {
        // The first select picks the unit; the second names its own cell as the destination, which
        // opens the action menu without moving the unit.
        select(x, y)
        select(x, y)
        choose(option)
    }

    /** ユニットを (x, y) から (toX, toY) へ動かしてコマンドを選ぶ。 */
    fun moveAndChoose(x: Int, y: Int, toX: Int, toY: Int, option: String) {
        // The second select is the move destination, and it must be one of the highlighted cells
        // or the menu never opens.
        select(x, y)
        select(toX, toY)
        choose(option)
    }

    /** 会話を最後までタップで送る。 */
    fun tapThroughDialogue() {
        // Taps a corner cell until the state changes; if a tap ever stopped advancing the
        // dialogue, this loop would not end.
        while (state == "STORY_DIALOGUE") tap(10f, 10f)
    }

    /**
     * Leaves the messages from starting a game shown or queued, since only 100 ms pass after the
     * dialogue ends.
     */
    fun newGame() {
        press("titleBtnNewGame")
        tapThroughDialogue()
        advance(100)
    }

    /**
     * Every ally shares id 1; units are told apart by name throughout these tests. The defaults
     * make a level-1 sword-using Lord with 20 hp.
     */
    fun ally(name: String, x: Int, y: Int, className: String = "ロード", hp: Int = 20, maxHp: Int = hp, str: Int = 5,
             magic: Int = 0, skill: Int = 5, speed: Int = 5, def: Int = 5, move: Int = 5,
             weapon: GameView.WeaponType = GameView.WeaponType.SWORD, weaponName: String = "てつのけん",
             minRange: Int = 1, maxRange: Int = 1, level: Int = 1, exp: Int = 0) =
        GameView.UnitCharacter(1, name, true, className, level, exp, hp, maxHp, str, magic, skill, speed, def, move,
            weapon, weaponName, x, y, minRange, maxRange)

    /**
     * Enemies get id 4, no magic or experience, and move 5. A non-empty `persuadeBy` also switches
     * on the flag that marks the unit as one that can be talked over.
     */
    fun enemy(name: String, x: Int, y: Int, hp: Int = 20, maxHp: Int = hp, str: Int = 5, skill: Int = 5, speed: Int = 5, def: Int = 5,
              weapon: GameView.WeaponType = GameView.WeaponType.SWORD, className: String = "ソルジャー",
              minRange: Int = 1, maxRange: Int = 1, level: Int = 1, persuadeBy: String = "") =
        GameView.UnitCharacter(4, name, false, className, level, 0, hp, maxHp, str, 0, skill, speed, def, 5,
            weapon, "てつのけん", x, y, minRange, maxRange, false, persuadeBy.isNotEmpty(), persuadeBy)

    /** saveSuspendedGame と同じキーで中断データを書く。 */
    fun writeSuspended(stage: Int, units: List<GameView.UnitCharacter>, turn: Int = 1, gold: Int = 1500,
                       dead: Set<String> = emptySet(), durability: Int = 40) {
        // The whole suspended game goes into one editor. Every unit gets the same current
        // `durability` against a maximum of 40, and the recruited set is left empty.
        val e = prefs.edit().putBoolean("suspend_active", true).putInt("suspend_stage", stage)
            .putInt("suspend_turn", turn).putInt("suspend_gold", gold)
            .putStringSet("suspend_dead_units", dead).putStringSet("suspend_recruited_units", emptySet())
            .putInt("suspend_unit_count", units.size)
        // Each unit's fields go under a prefix built from its list position, such as
        // `suspend_unit_0_hp`; `suspend_unit_count` tells the reader how many prefixes to scan.
        units.forEachIndexed { i, u ->
            val p = "suspend_unit_$i"
            e.putInt("${p}_id", u.id).putString("${p}_name", u.name).putBoolean("${p}_isAlly", u.isAlly)
                .putString("${p}_className", u.className).putInt("${p}_level", u.level).putInt("${p}_exp", u.exp)
                .putInt("${p}_hp", u.hp).putInt("${p}_maxHp", u.maxHp).putInt("${p}_str", u.str)
                .putInt("${p}_magic", u.magic).putInt("${p}_skill", u.skill).putInt("${p}_speed", u.speed)
                .putInt("${p}_def", u.def).putInt("${p}_moveRange", u.moveRange)
                .putString("${p}_weaponType", u.weaponType.name).putString("${p}_weaponName", u.weaponName)
                .putInt("${p}_weaponDurability", durability).putInt("${p}_maxDurability", 40)
                .putInt("${p}_mapX", u.mapX).putInt("${p}_mapY", u.mapY)
                .putInt("${p}_minRange", u.minRange).putInt("${p}_maxRange", u.maxRange)
                .putBoolean("${p}_isFinished", u.isFinished).putBoolean("${p}_canBePersuaded", u.canBePersuaded)
                .putString("${p}_persuadeBy", u.persuadeBy)
        }
        // commit() writes synchronously, so the launch() that follows already sees the data.
        e.commit()
    }

    /** 中断データを書いて起動し、Continue で再開する。 */
    fun resume(stage: Int, units: List<GameView.UnitCharacter>, turn: Int = 1, gold: Int = 1500, durability: Int = 40) {
        // Dead units are not passed on, so a resumed game here has none.
        writeSuspended(stage, units, turn, gold, durability = durability)
        launch()
        // Continue does nothing on the title screen without `suspend_active`, which writeSuspended
        // has just set.
        press("titleBtnContinue")
        advance(100)
    }
}
