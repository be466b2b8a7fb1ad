package com.example

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class GameView(context: Context) : View(context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("fe_blaze_blue", Context.MODE_PRIVATE)

    // ゲームの状態（GameState）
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
        CHARACTER_STATUS, // キャラクターステータス画面
        STORY_DIALOGUE
    }

    // 武器の種類
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    private var gameState = GameState.TITLE
    private var gold = 1500 
    private var currentTurn = 1 
    private var currentStage = 1

    // セーブ機能・進軍ルート管理用セット
    private val deadUnitNames = mutableSetOf<String>() // 死亡したユニット名
    private val recruitedUnitNames = mutableSetOf<String>() // 加入したユニット名

    // プレイヤー・敵ユニット一覧
    private val units = mutableListOf<UnitCharacter>()

    // 選択・カーソルの状態
    private var cursorX = 0
    private var cursorY = 0
    private var selectedUnit: UnitCharacter? = null
    private var preMoveX = 0 // 移動前の座標X
    private var preMoveY = 0 // 移動前の座標Y
    
    // UI描画設定
    private var cellSize = 0f
    private var mapLeft = 0f
    private var mapTop = 0f
    private var menuOptions = listOf<String>()
    private var menuSelectedIndex = 0

    // 戦闘アニメーション・戦闘演出
    private var currentBattle: BattleSession? = null

    // プレイヤーターン中か
    private var isPlayerTurnState = true

    // 描画用のペイント
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Nothing is restored unless the suspend flag is set. Each fallback value matches the starting
     * value of its field, so missing keys load as a fresh state.
     */
    private fun loadSuspendedGame() {
        if (!hasSuspendedGame()) return
        
        currentStage = prefs.getInt("suspend_stage", 1)
        currentTurn = prefs.getInt("suspend_turn", 1)
        gold = prefs.getInt("suspend_gold", 1500)
        
        deadUnitNames.clear()
        // The stored sets are copied into the existing sets, so later changes to them never touch
        // the sets that SharedPreferences returned.
        deadUnitNames.addAll(prefs.getStringSet("suspend_dead_units", emptySet()) ?: emptySet())
        
        recruitedUnitNames.clear()
        recruitedUnitNames.addAll(prefs.getStringSet("suspend_recruited_units", emptySet()) ?: emptySet())
        
        // The stage map is built before the saved units are placed, so the units are read back
        // after the map exists.
        generateMapForStage(currentStage)
        
        units.clear()
        val count = prefs.getInt("suspend_unit_count", 0)
        for (i in 0 until count) {
            val key = "suspend_unit_$i"
            // If the stored id is missing, the unit's index in the save is used as its id.
            val id = prefs.getInt("${key}_id", i)
            val name = prefs.getString("${key}_name", "") ?: ""
            val isAlly = prefs.getBoolean("${key}_isAlly", true)
            val className = prefs.getString("${key}_className", "") ?: ""
            val level = prefs.getInt("${key}_level", 1)
            val exp = prefs.getInt("${key}_exp", 0)
            val hp = prefs.getInt("${key}_hp", 10)
            val maxHp = prefs.getInt("${key}_maxHp", 10)
            val str = prefs.getInt("${key}_str", 5)
            val magic = prefs.getInt("${key}_magic", 0)
            val skill = prefs.getInt("${key}_skill", 5)
            val speed = prefs.getInt("${key}_speed", 5)
            val def = prefs.getInt("${key}_def", 5)
            val moveRange = prefs.getInt("${key}_moveRange", 5)
            val wtStr = prefs.getString("${key}_weaponType", "NONE") ?: "NONE"
            // An unknown or corrupted weapon name loads as NONE instead of throwing.
            val wt = try { WeaponType.valueOf(wtStr) } catch (e: Exception) { WeaponType.NONE }
            val wName = prefs.getString("${key}_weaponName", "") ?: ""
            val mapX = prefs.getInt("${key}_mapX", 0)
            val mapY = prefs.getInt("${key}_mapY", 0)
            val minRange = prefs.getInt("${key}_minRange", 1)
            val maxRange = prefs.getInt("${key}_maxRange", 1)
            val isFinished = prefs.getBoolean("${key}_isFinished", false)
            val canBePersuaded = prefs.getBoolean("${key}_canBePersuaded", false)
            val persuadeBy = prefs.getString("${key}_persuadeBy", "") ?: ""
            
            val u = UnitCharacter(
                id, name, isAlly, className, level, exp, hp, maxHp, 
                str, magic, skill, speed, def, moveRange, wt, wName, 
                mapX, mapY, minRange, maxRange, isFinished, canBePersuaded, persuadeBy
            )
            // Durability is set after the constructor runs, so it comes from the save and not from
            // any constructor default.
            u.weaponDurability = prefs.getInt("${key}_weaponDurability", 40)
            u.maxDurability = prefs.getInt("${key}_maxDurability", 40)
            units.add(u)
        }
        
        // The cursor starts on the unit named "リュカ" if that unit was saved, and at cell (2,2)
        // otherwise.
        val lucas = units.find { it.name == "リュカ" }
        if (lucas != null) {
            cursorX = lucas.mapX
            cursorY = lucas.mapY
        } else {
            cursorX = 2
            cursorY = 2
        }
        
        // A resumed game always starts at the player's unit-selection step with nothing selected,
        // whatever step was active when it was saved.
        isPlayerTurnState = true
        gameState = GameState.PLAYER_SELECT
        selectedUnit = null 
    }
    
    /**
     * Only the flag is cleared; the stored unit keys stay, but hasSuspendedGame() keeps them from
     * loading. apply() writes in the background.
     */
    private fun deleteSuspendedGame() {
        val editor = prefs.edit()
        editor.putBoolean("suspend_active", false)
        editor.apply()
    }

    private fun hasSuspendedGame(): Boolean {
        return prefs.getBoolean("suspend_active", false)
    }

    private fun drawActionMenu(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val menuW = 120f * density
        val menuH = menuOptions.size * (28f * density)
        
        // These are grid positions relative to the camera, so the menu follows the unit's cell
        // before it moved, not the cell it moved to.
        val screenX = preMoveX - cameraX
        val screenY = preMoveY - cameraY

        // The menu opens one cell to the right of that cell.
        val startX = mapLeft + (screenX + 1) * cellSize
        val startY = mapTop + screenY * cellSize

        var finalX = startX
        var finalY = startY

        // If the menu would run off the right edge, it opens one cell to the left instead, with
        // its right edge there. At density 2 the menu is 240px wide.
        if (finalX + menuW > width) {
            finalX = mapLeft + (screenX - 1) * cellSize - menuW
        }
        // This pulls the menu up to 10dp above the bottom edge. With 4 options the menu is 4 ×
        // 28dp tall, which is 224px at density 2.
        if (finalY + menuH > height) {
            finalY = (height - menuH - 10f * density)
        }

        val rect = RectF(finalX, finalY, finalX + menuW, finalY + menuH)
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(rect, 8f * density, 8f * density, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.0f * density
        canvas.drawRoundRect(rect, 8f * density, 8f * density, paintLine)

        paintText.color = 0xFFE6E1E5.toInt()
        paintText.textSize = 14.5f * density
        paintText.typeface = android.graphics.Typeface.MONOSPACE

        for (i in menuOptions.indices) {
            // The baseline sits 65% of the way down each 28dp row, so the text looks centred in
            // the row.
            val textY = finalY + (i + 0.65f) * (28f * density)
            // Every row sets its own colour and typeface, because the selected row changes both
            // and they would otherwise carry over to the rows after it.
            if (i == menuSelectedIndex) {
                paintText.color = 0xFFD0BCFF.toInt() // 選択中
                paintText.typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD)
                canvas.drawText("▶", finalX + 8f * density, textY, paintText)
            } else {
                paintText.color = 0xFFCAC4D0.toInt()
                paintText.typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.NORMAL)
            }
            canvas.drawText(menuOptions[i], finalX + 28f * density, textY, paintText)
        }
    }

    private fun drawCombatOverlay(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // Nothing is drawn, not even the backdrop, when no battle is running.
        val session = currentBattle ?: return

        // 戦闘背景の暗転
        paintFill.color = 0xCC020617.toInt()
        // The backdrop is drawn before the translate, so it stays still while the battle window
        // shakes.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintFill)

        canvas.save()
        // Everything up to restore() is moved by the shake offset.
        canvas.translate(session.screenShakeX, session.screenShakeY)

        // 戦闘中央ウィンドウのレイアウト
        val overlayW = width * 0.90f
        val overlayH = 210f * density
        val left = (width - overlayW) / 2
        val top = height * 0.16f

        val rect = RectF(left, top, left + overlayW, top + overlayH)
        paintFill.color = 0xFF2B2930.toInt()
        canvas.drawRoundRect(rect, 16f * density, 16f * density, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.5f * density
        canvas.drawRoundRect(rect, 16f * density, 16f * density, paintLine)

        // The two sides are centred on the quarter points of the window. Text is centred by taking
        // off half its measured width.
        val leftCent = left + overlayW * 0.25f
        val rightCent = left + overlayW * 0.75f

        // --- 攻撃側（左） ---
        // 名前・クラス名
        paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
        paintText.color = 0xFFD0BCFF.toInt()
        paintText.textSize = 15.5f * density
        canvas.drawText(session.attacker.name, leftCent - paintText.measureText(session.attacker.name) / 2, top + 25f * density, paintText)

        paintText.typeface = android.graphics.Typeface.MONOSPACE
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.textSize = 11.5f * density
        val lCls = "${session.attacker.className} Lv:${session.attacker.level}"
        canvas.drawText(lCls, leftCent - paintText.measureText(lCls) / 2, top + 42f * density, paintText)

        // 顔AA（攻撃側）
        drawCharacterFace(canvas, session.attacker, leftCent, top + 75f * density, 22f * density, density)

        // ゲージ（HP）
        val barW = overlayW * 0.35f
        val barH = 5f * density
        val lBarLeft = leftCent - barW / 2
        paintFill.color = 0xFF1C1B1F.toInt() // ゲージの枠
        canvas.drawRect(lBarLeft, top + 112f * density, lBarLeft + barW, top + 112f * density + barH, paintFill)
        
        // The fill width is the HP ratio times the bar width. For example, 15 of 20 HP fills 75%
        // of the bar.
        val lRatio = session.attackerCurrentHp.toFloat() / session.attacker.maxHp
        paintFill.color = 0xFF22C55E.toInt() // 攻撃側は緑色ゲージ
        canvas.drawRect(lBarLeft, top + 112f * density, lBarLeft + barW * lRatio, top + 112f * density + barH, paintFill)

        // HP値テキスト
        paintText.textSize = 13.5f * density
        paintText.color = 0xFFE6E1E5.toInt()
        val lHpText = "HP ${session.attackerCurrentHp} / ${session.attacker.maxHp}"
        canvas.drawText(lHpText, leftCent - paintText.measureText(lHpText) / 2, top + 130f * density, paintText)

        // 連撃・攻撃・命中表示
        paintText.textSize = 12f * density
        paintText.color = 0xFFCAC4D0.toInt()
        // "(追撃x2)" is shown only when the attacker attacks twice.
        val attStats = "攻撃:${session.attackerDmg}  命中:${session.attackerHit}%${if (session.attackerWillDouble) " (追撃x2)" else ""}"
        canvas.drawText(attStats, leftCent - paintText.measureText(attStats) / 2, top + 150f * density, paintText)

        // --- 防御側（右） ---
        // 名前・クラス名
        paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
        paintText.color = 0xFFF2B8B5.toInt()
        paintText.textSize = 15.5f * density
        canvas.drawText(session.defender.name, rightCent - paintText.measureText(session.defender.name) / 2, top + 25f * density, paintText)

        paintText.typeface = android.graphics.Typeface.MONOSPACE
        paintText.color = 0xFFCAC4D0.toInt()
        paintText.textSize = 11.5f * density
        val rCls = "${session.defender.className} Lv:${session.defender.level}"
        canvas.drawText(rCls, rightCent - paintText.measureText(rCls) / 2, top + 42f * density, paintText)

        // 顔AA（防御側）
        drawCharacterFace(canvas, session.defender, rightCent, top + 75f * density, 22f * density, density)

        // ゲージ（HP）
        val rBarLeft = rightCent - barW / 2
        paintFill.color = 0xFF1C1B1F.toInt()
        canvas.drawRect(rBarLeft, top + 112f * density, rBarLeft + barW, top + 112f * density + barH, paintFill)
        
        val rRatio = session.defenderCurrentHp.toFloat() / session.defender.maxHp
        paintFill.color = 0xFFEF4444.toInt() // 防御側は赤色ゲージ
        canvas.drawRect(rBarLeft, top + 112f * density, rBarLeft + barW * rRatio, top + 112f * density + barH, paintFill)

        // HP値テキスト
        paintText.textSize = 13.5f * density
        paintText.color = 0xFFE6E1E5.toInt()
        val rHpText = "HP ${session.defenderCurrentHp} / ${session.defender.maxHp}"
        canvas.drawText(rHpText, rightCent - paintText.measureText(rHpText) / 2, top + 130f * density, paintText)

        // 反撃・命中表示
        paintText.textSize = 12f * density
        paintText.color = 0xFFCAC4D0.toInt()
        // A staff-wielding defender always shows "反撃不能", whatever damage and hit values the
        // session holds.
        val defStats = if (session.defender.weaponType == WeaponType.STAFF) {
            "反撃不能"
        } else {
            "攻撃:${session.defenderDmg}  命中:${session.defenderHit}%${if (session.defenderWillDouble) " (追撃x2)" else ""}"
        }
        canvas.drawText(defStats, rightCent - paintText.measureText(defStats) / 2, top + 150f * density, paintText)

        // 戦闘ウィンドウ中央の縦線
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.0f * density
        canvas.drawLine(width / 2f, top + 20f * density, width / 2f, top + 155f * density, paintLine)

        // --- 武器相性（有利・不利）バッジ表示 ---
        val bW = 200f * density
        val bH = 18f * density
        val bLeft = (width - bW) / 2
        val bTop = top + 172f * density
        val bRect = RectF(bLeft, bTop, bLeft + bW, bTop + bH)

        paintFill.color = 0xFF381E72.toInt() // 暗紫色背景
        canvas.drawRoundRect(bRect, 9f * density, 9f * density, paintFill)

        paintText.textSize = 11.5f * density
        paintText.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        paintText.color = 0xFFD0BCFF.toInt() // 淡紫色

        // The bonus is read from the attacker's side, and the sign of the might bonus picks the
        // badge. A negative hit value already has its minus sign, so none is added in the text.
        val (pMight, pHit) = getTriangleBonus(session.attacker.weaponType, session.defender.weaponType)
        val bonusText = when {
            pMight > 0 -> "⚔️ 相性有利: 威力+$pMight / 命中率+$pHit%"
            pMight < 0 -> "🛡️ 相性不利: 威力$pMight / 命中率$pHit%"
            else -> "✨ 相性通常: すくみ影響なし"
        }
        canvas.drawText(bonusText, width / 2f - paintText.measureText(bonusText) / 2, bTop + 12f * density, paintText)

        // ダメージポップアップ演出 (浮き出るダメージテキスト)
        if (session.leftDmgFloat.isNotEmpty()) {
            paintText.textSize = 18f * density
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            paintText.color = 0xFFEF4444.toInt() // 赤色
            // These strings are drawn starting at the side's centre x, not centred on it.
            canvas.drawText(session.leftDmgFloat, leftCent, top + 54f * density, paintText)
        }
        if (session.rightDmgFloat.isNotEmpty()) {
            paintText.textSize = 18f * density
            paintText.typeface = android.graphics.Typeface.DEFAULT_BOLD
            paintText.color = 0xFFEF4444.toInt() // 赤色
            canvas.drawText(session.rightDmgFloat, rightCent, top + 54f * density, paintText)
        }

        // 逐次ログの表示 (下部)
        paintFill.color = 0xFF1C1B1F.toInt()
        val logRect = RectF(left, top + overlayH + 6f * density, left + overlayW, top + overlayH + 65f * density)
        canvas.drawRoundRect(logRect, 8f * density, 8f * density, paintFill)
        paintLine.color = 0xFF49454F.toInt()
        paintLine.strokeWidth = 1.0f * density
        canvas.drawRoundRect(logRect, 8f * density, 8f * density, paintLine)

        paintText.color = 0xFFD0BCFF.toInt() // 淡紫色
        paintText.textSize = 9.5f * density
        paintText.typeface = android.graphics.Typeface.MONOSPACE
        var ly = logRect.top + 16f * density
        // Only the last three log entries are shown, or all of them when there are fewer than
        // three.
        for (i in maxOf(0, session.log.size - 3) until session.log.size) {
            canvas.drawText(session.log[i], logRect.left + 12f * density, ly, paintText)
            ly += 14f * density
        }

        // This undoes the shake translate, so drawing after this point is not shaken.
        canvas.restore()
    }

}
