package com.example

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// This file shows part of the GameView class: drawing the stage-clear save screen,
// writing and reading save slots, and persisting a suspended game.
// Used here, declared in other parts of the class:
//   fun startStageWithStory(stage: Int, showStory: Boolean = ...)
//   private fun deleteSuspendedGame()
//   class UnitCharacter
class GameView(context: Context) : View(context) {

    private var gameState = GameState.TITLE
    private lateinit var prefs: SharedPreferences

    // ステージクリア時の記録保存用座標区画
    private var isSaveCompletedThisStage = false
    /**
     * Slot numbers are 1-based, matching i + 1 in the draw loop and the pref key suffixes.
     */
    private var lastSavedSlotIndex = 0 // 0 なら未選択、1-3 なら選択済み
    private lateinit var slotRects: Array<RectF>
    private lateinit var btnClearNextStage: RectF
    private lateinit var btnClearBackTitle: RectF

    // 軍資金 (Gold)
    private var gold = 0

    // 戦況マップ＆キャラクター管理用 Mutable変数
    private var currentStage = 0
    private lateinit var units: MutableList<UnitCharacter>
    private lateinit var deadUnitNames: MutableSet<String>
    private lateinit var recruitedUnitNames: MutableSet<String>
    private lateinit var ALL_HERO_NAMES: List<String>
    

    
    // キャラクター・重複タッチ防止・スコープ制御用変数
    private var isPlayerTurnState = false // 混合操作防止：プレイヤー操作ターンフラグ
    private var currentTurn = 0           // 経過ターン数カウンター


                        /**
                         * Constant names are what the save code stores, so renaming one makes
                         * older saves fall back to the unit's current type on load.
                         */
                        enum class WeaponType(val displayName: String, val color: Int) {
                            SWORD("剣", Color.parseColor("#FF5252")),    
                            LANCE("槍", Color.parseColor("#448AFF")),    
                            AXE("斧", Color.parseColor("#4CAF50")),      
                            BOW("弓", Color.parseColor("#FF9800")),      
                            MAGIC("魔法", Color.parseColor("#9C27B0")),  
                            STAFF("ライブの杖", Color.parseColor("#E040FB")), 
                            NONE("なし", Color.parseColor("#9E9E9E"))    
                        }

    enum class GameState {
        TITLE,           // 0. スタートタイトル
        SLOT_SELECT_START, // 0.5. スロット選択（スタート/セーブ兼用）
        STAGE_CLEAR_SAVE,  // 0.6. ステージクリア記録保存画面
        PLAYER_SELECT, // 1. プレイヤー操作：ユニット選択待ち
        PLAYER_MOVE_HIGHLIGHT, // 2. プレイヤー操作：移動可能範囲の青色ハイライト
        PLAYER_ACTION_MENU, // 3. プレイヤー操作：行動コマンド（移動・待機・攻撃など）
        PLAYER_TARGET_SELECT, // 4. プレイヤー操作：攻撃対象ターゲット選択
        COMBAT_ANIMATION, // 5. ターン解決：戦闘演出・ダメージ計算・経験値獲得
        LEVEL_UP_SCREEN,  // 5.5. レベルアップ能力上昇演出
        SHOP_MENU,        // 5.6. 軍資金（ガルド）を使った兵員補給ショップ
        GAME_OVER,        // 6. プレイヤーの首領が討ち死にした画面
        GAME_WIN,          // 7. エルフリードの首が取られたクリア画面
        
        CHARACTER_STATUS,  // 8. 味方キャラクター一覧ステータス画面
        STORY_DIALOGUE     // 9. プロローグ・エピローグ・会話ダイアログ画面
    }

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
        // Left x is (width - textWidth) / 2; on a 1080px view, 600px of text starts at 240px.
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
            // Pref keys use slot numbers 1 to 3, so slotRects must hold at least three rects for
            // indices 0 to 2.
            val slotActive = prefs.getBoolean("slot_active_${i + 1}", false)

            // スロット背景 (スッキリしたフラットグレー)
            paintFill.color = Color.parseColor("#2B2930")
            paintLine.color = if (isSaveCompletedThisStage && lastSavedSlotIndex == i + 1) Color.parseColor("#FFF176") else Color.parseColor("#D0BCFF")
            // The saved slot gets a thicker border; at density 3 that is 6.6px against 3.6px.
            paintLine.strokeWidth = (if (isSaveCompletedThisStage && lastSavedSlotIndex == i + 1) 2.2f else 1.2f) * metricsDensity

            canvas.drawRoundRect(rect, 10f * metricsDensity, 10f * metricsDensity, paintFill)
            canvas.drawRoundRect(rect, 10f * metricsDensity, 10f * metricsDensity, paintLine)

            // The slot just saved this stage is drawn from live fields, not prefs, so it shows
            // what was written even before apply() finishes.
            if (isSaveCompletedThisStage && lastSavedSlotIndex == i + 1) {
                // 保存したばかりの情報
                paintText.textSize = 15f * metricsDensity
                paintText.color = Color.parseColor("#FFF176")
                paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
                canvas.drawText("💾 スロット ${i + 1} : データを保存しました！", rect.left + 16f * metricsDensity, rect.top + 24f * metricsDensity, paintText)

                paintText.textSize = 12.5f * metricsDensity
                paintText.color = Color.parseColor("#E6E1E5")
                // This shows currentStage, while the slot itself stores the next stage.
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
            // drawText's y is the baseline, so adding 4.5dp to centerY roughly centers the text
            // vertically.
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
            // This button's bounds exist only inside this draw call: 160dp wide, from 75dp to 37dp
            // above the bottom edge.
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

    private fun saveGameToSlot(slot: Int) {
        val editor = prefs.edit()
        editor.putBoolean("slot_active_$slot", true)
        // Saving from the stage-clear screen stores the next stage, so loading starts there. After
        // stage 20 it wraps to 1, e.g. 7 becomes 8 and 20 becomes 1. From any other state the
        // current stage is stored as is.
        val saveStage = if (gameState == GameState.STAGE_CLEAR_SAVE) {
            if (currentStage < 20) currentStage + 1 else 1
        } else {
            currentStage
        }
        editor.putInt("slot_stage_$slot", saveStage)
        editor.putInt("slot_gold_$slot", gold)
        // toSet() passes the editor a separate snapshot, so later changes to the live set don't
        // reach it.
        editor.putStringSet("slot_dead_units_$slot", deadUnitNames.toSet())
        editor.putStringSet("slot_recruited_units_$slot", recruitedUnitNames.toSet())

        // Only allies that are both in ALL_HERO_NAMES and currently in units are written. Keys for
        // a hero absent now keep whatever an earlier save to this slot left, and loading will read
        // them.
        for (name in ALL_HERO_NAMES) {
            // find returns the first ally with this name; a second ally with the same name is not
            // saved.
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
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        editor.apply()
    }

    private fun loadGameFromSlot(slot: Int) {
        val savedStage = prefs.getInt("slot_stage_$slot", 1)
        // A slot with no gold key loads as 1500, while the slot list shows 0 for the same case.
        gold = prefs.getInt("slot_gold_$slot", 1500)
        // Clearing first stops names from the current session mixing into the loaded set.
        deadUnitNames.clear()
        deadUnitNames.addAll(prefs.getStringSet("slot_dead_units_$slot", emptySet()) ?: emptySet())
        recruitedUnitNames.clear()
        recruitedUnitNames.addAll(prefs.getStringSet("slot_recruited_units_$slot", emptySet()) ?: emptySet())

        // ステージをロード
        startStageWithStory(savedStage)

        // 保存されたキャラのパラメータ上書き復元
        for (u in units) {
            if (u.isAlly && ALL_HERO_NAMES.contains(u.name)) {
                // The level key marks a unit record as present. Other keys are read only when it
                // exists, and a unit with no record keeps the stats the stage gave it.
                if (prefs.contains("slot_unit_${slot}_${u.name}_level")) {
                    u.level = prefs.getInt("slot_unit_${slot}_${u.name}_level", u.level)
                    u.exp = prefs.getInt("slot_unit_${slot}_${u.name}_exp", u.exp)
                    u.maxHp = prefs.getInt("slot_unit_${slot}_${u.name}_maxHp", u.maxHp)
                    // hp is written by saveGameToSlot but never read back here; every restored
                    // ally starts at full health.
                    u.hp = u.maxHp // ステージ開始時は全快
                    u.str = prefs.getInt("slot_unit_${slot}_${u.name}_str", u.str)
                    u.magic = prefs.getInt("slot_unit_${slot}_${u.name}_magic", u.magic)
                    u.skill = prefs.getInt("slot_unit_${slot}_${u.name}_skill", u.skill)
                    u.speed = prefs.getInt("slot_unit_${slot}_${u.name}_speed", u.speed)
                    u.def = prefs.getInt("slot_unit_${slot}_${u.name}_def", u.def)
                    
                    val wTypeStr = prefs.getString("slot_unit_${slot}_${u.name}_weaponType", u.weaponType.name)
                    // valueOf throws on a name that matches no constant, and the catch then keeps
                    // the unit's current weapon type.
                    try { u.weaponType = WeaponType.valueOf(wTypeStr ?: u.weaponType.name) } catch(e: Exception) {}
                    u.weaponName = prefs.getString("slot_unit_${slot}_${u.name}_weaponName", u.weaponName) ?: u.weaponName
                    // When the key is missing, durability falls back to 40, not the unit's current
                    // value.
                    u.weaponDurability = prefs.getInt("slot_unit_${slot}_${u.name}_weaponDurability", 40)
                    u.maxDurability = prefs.getInt("slot_unit_${slot}_${u.name}_maxDurability", 40)
                }
            }
        }
        // A loaded game always starts at turn 1 in the player phase, with the cursor at (2, 2).
        cursorX = 2; cursorY = 2; currentTurn = 1; isPlayerTurnState = true
        
        // スロットからのロード（コンティニュー相当）の場合も、中断用の一時保存データを消去して単一セーブ化
        deleteSuspendedGame()

        invalidate()
    }

    // 進行中の局面をすべてストレージに退避
    private fun saveSuspendedGame() {
        val editor = prefs.edit()
        editor.putBoolean("suspend_active", true)
        editor.putInt("suspend_stage", currentStage)
        editor.putInt("suspend_turn", currentTurn)
        editor.putInt("suspend_gold", gold)
        editor.putStringSet("suspend_dead_units", deadUnitNames.toSet())
        editor.putStringSet("suspend_recruited_units", recruitedUnitNames.toSet())
        
        // ユニット状態群を全件書き込み
        editor.putInt("suspend_unit_count", units.size)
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

    private var cursorX = 0
    private var cursorY = 0
    
    
    // 各画面描画用フォントパレットの定義
    private lateinit var paintLine: Paint
    private lateinit var paintFill: Paint
    private lateinit var paintText: Paint
}
