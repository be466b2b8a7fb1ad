package com.example

import android.content.Context
import android.view.View

class GameView(context: Context) : View(context) {
    // 武器・魔法の属性タイプ
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    // 現在のStageデータ
    var currentStage: Int = 0

    // ユニット管理
    private val units = mutableListOf<UnitCharacter>()
    private val deadUnitNames = mutableSetOf<String>() // 永久に死亡したユニットの名前
    private val recruitedUnitNames = mutableSetOf<String>() // 説得して一度は仲間にした味方名
    private val ALL_HERO_NAMES = listOf("リュカ", "カイン", "マリア", "レオ", "リン", "アネット", "アレン", "テス", "パトリシア", "ノヴァ")

    // カーソル位置とターン状態
    private var cursorX = 0
    private var cursorY = 0
    private var currentTurn = 1
    private var isPlayerTurnState = true

    private fun initializeStage(stageIndex: Int) {
        // Starting stage 1 wipes the permanent death and recruitment records; later stages keep
        // them.
        if (stageIndex == 1) {
            deadUnitNames.clear()
            recruitedUnitNames.clear()
        }
        val newMapSize = when (stageIndex) {
            1 -> 12
            2 -> 15
            3 -> 18
            else -> 22
        }
        mapSize = newMapSize
        // On stage 1 the viewport shows the whole 12-cell map. Later maps are larger than the
        // 11-cell viewport.
        viewportSize = if (stageIndex == 1) 12 else 11

        val density = resources.displayMetrics.density
        val windowW = width.toFloat()
        val windowH = height.toFloat()
        // Before layout, width and height are 0, so the previous cell size and offsets are kept.
        // For a 1080x1920 view, mW = min(1058.4, 1113.6) = 1058.4, so with 12 cells cellSize =
        // 88.2 and mapLeft = 10.8.
        if (windowW > 0 && windowH > 0) {
            val boardW = windowW * 0.98f
            val boardH = windowH * 0.58f
            val mW = minOf(boardW, boardH)
            cellSize = mW / viewportSize
            // Horizontally center the map and Y=113dp offset
            mapLeft = (windowW - mW) / 2f
            mapTop = 113f * density
        }

        // 主要ヒーローの育成状態を保持するために一時保存
        val carriedHeroes = mutableMapOf<String, UnitCharacter>()
        // Capture the carried heroes before units.clear() below; after the clear their levels and
        // stats can no longer be read. Only names in ALL_HERO_NAMES are captured, so other allies
        // rebuilt later start from template stats.
        units.forEach { u ->
            if (u.isAlly && ALL_HERO_NAMES.contains(u.name)) {
                carriedHeroes[u.name] = u
                // The five starting heroes are not recorded as recruited; any other carried hero
                // is, so its template is rebuilt in the next stage.
                if (u.name !in listOf("リュカ", "カイン", "マリア", "レオ", "リン")) {
                    recruitedUnitNames.add(u.name)
                }
            }
        }

        // currentStage must be set before the enemies are built, because l is read from it.
        currentStage = stageIndex
        currentTurn = 1
        isPlayerTurnState = true

        // マップ地形の生成
        generateMapForStage(stageIndex)

        units.clear()
        if (deadUnitNames.contains("リュカ")) {
            // 死亡
        } else {
            units.add(UnitCharacter(1, "リュカ", true, "ロード", 1, 0, 22, 22, 7, 0, 8, 7, 5, 5, WeaponType.SWORD, "レイピア", 2, 2, 1, 1))
        }

        if (!deadUnitNames.contains("カイン")) {
            units.add(UnitCharacter(2, "カイン", true, "ソシアルナイト", 1, 0, 24, 24, 8, 0, 6, 6, 6, 7, WeaponType.LANCE, "てつのやり", 2, 4, 1, 1))
        }
        if (!deadUnitNames.contains("マリア")) {
            units.add(UnitCharacter(3, "マリア", true, "シスター", 1, 0, 16, 16, 1, 5, 5, 8, 2, 5, WeaponType.STAFF, "ライブのつえ", 1, 3, 1, 1))
        }
        if (!deadUnitNames.contains("レオ")) {
            units.add(UnitCharacter(10, "レオ", true, "アーチャー", 1, 0, 18, 18, 6, 0, 9, 8, 4, 5, WeaponType.BOW, "てつのゆみ", 3, 3, 2, 2))
        }
        if (!deadUnitNames.contains("リン")) {
            units.add(UnitCharacter(11, "リン", true, "魔道士", 1, 0, 15, 15, 1, 7, 7, 6, 3, 5, WeaponType.MAGIC, "エルファイアー", 3, 1, 1, 2))
        }

        val allyTemplates = listOf(
            UnitCharacter(8, "アネット", true, "ペガサスナイト", 1, 0, 16, 16, 5, 0, 7, 9, 3, 6, WeaponType.LANCE, "スレンドスピア", 1, 2, 1, 1),
            UnitCharacter(9, "アレン", true, "剣士", 1, 0, 19, 19, 6, 0, 8, 8, 3, 5, WeaponType.SWORD, "はがねのけん", 4, 2, 1, 1),
            UnitCharacter(13, "ボルス", true, "アーマーナイト", 1, 0, 26, 26, 8, 0, 5, 4, 9, 4, WeaponType.LANCE, "てつのやり", 2, 2, 1, 1),
            UnitCharacter(14, "シルフ", true, "アーチャー", 1, 0, 17, 17, 5, 0, 8, 8, 3, 5, WeaponType.BOW, "てつのゆみ", 2, 2, 2, 2),
            UnitCharacter(15, "ルナ", true, "魔道士", 1, 0, 14, 14, 1, 6, 7, 7, 2, 5, WeaponType.MAGIC, "エルファイアー", 2, 2, 1, 2),
            UnitCharacter(16, "セレーネ", true, "ドラゴンナイト", 1, 0, 22, 22, 7, 0, 8, 6, 7, 6, WeaponType.LANCE, "スレンドスピア", 2, 2, 1, 1)
        )

        allyTemplates.forEach { t ->
            if (recruitedUnitNames.contains(t.name) && !deadUnitNames.contains(t.name)) {
                // (2,2) is only a starting value; the placement loop below moves every ally.
                units.add(t.copy(mapX = 2, mapY = 2))
            } else if (carriedHeroes.containsKey(t.name) && !deadUnitNames.contains(t.name)) {
                recruitedUnitNames.add(t.name)
                units.add(t.copy(mapX = 2, mapY = 2))
            }
        }

        // 味方の初期配置（壁や他の味方との重なりを避ける）
        val occupiedCoordsForAllies = mutableSetOf<Pair<Int, Int>>()
        for (u in units) {
            if (!u.isAlly) continue
            var assigned = false

            // キャラクターごとの基準座標
            val basePos = when (u.name) {
                "リュカ" -> Pair(2, 2)
                "カイン" -> Pair(2, 4)
                "マリア" -> Pair(1, 3)
                "レオ" -> Pair(3, 3)
                "リン" -> Pair(3, 1)
                else -> Pair(2, 2)
            }

            // 基準座標の周囲を順に調べるためのオフセット
            val scanOffsets = listOf(
                Pair(0, 0),
                Pair(0, 1), Pair(1, 0), Pair(0, -1), Pair(-1, 0),
                Pair(1, 1), Pair(1, -1), Pair(-1, 1), Pair(-1, -1),
                Pair(0, 2), Pair(2, 0), Pair(0, -2), Pair(-2, 0),
                Pair(1, 2), Pair(2, 1), Pair(-1, 2), Pair(-2, 1)
            )

            // 有効な配置位置の探索（壁を回避しつつ、安全に配置）
            var foundCell: Pair<Int, Int>? = null
            for (off in scanOffsets) {
                // Clamping keeps spawns off the outer ring. Several offsets can clamp to the same
                // cell, and the occupied check below skips such repeats.
                val tx = (basePos.first + off.first).coerceIn(1, mapSize - 2)
                val ty = (basePos.second + off.second).coerceIn(1, mapSize - 2)

                if (getTerrainAt(tx, ty) != TerrainType.WALL && !occupiedCoordsForAllies.contains(Pair(tx, ty))) {
                    foundCell = Pair(tx, ty)
                    break
                }
            }

            if (foundCell != null) {
                u.mapX = foundCell!!.first
                u.mapY = foundCell!!.second
                occupiedCoordsForAllies.add(foundCell!!)
                assigned = true
            }

            // フォールバック検索
            if (!assigned) {
                for (y in 1 until mapSize - 1) {
                    for (x in 1 until mapSize - 1) {
                        if (getTerrainAt(x, y) != TerrainType.WALL && !occupiedCoordsForAllies.contains(Pair(x, y))) {
                            u.mapX = x
                            u.mapY = y
                            occupiedCoordsForAllies.add(Pair(x, y))
                            assigned = true
                            break
                        }
                    }
                    if (assigned) break
                }
            }
        }

        // HPや成長ステータスの引き継ぎ（成長パラメータを適用）
        units.forEach { u ->
            if (u.isAlly) {
                val previous = carriedHeroes[u.name]
                if (previous != null) {
                    u.level = previous.level
                    u.exp = previous.exp
                    u.maxHp = previous.maxHp
                    // A carried hero starts the stage at full HP, not at the HP it ended with.
                    u.hp = previous.maxHp
                    u.str = previous.str
                    u.magic = previous.magic
                    u.skill = previous.skill
                    u.speed = previous.speed
                    u.def = previous.def
                    u.weaponType = previous.weaponType
                    u.weaponName = previous.weaponName
                }
            }
        }

        // 敵・ボスの配置
        val l = currentStage
        val lastIdx = mapSize - 2

        // 城とショップの座標
        val castleCoords = getCastleCoordsForStage(stageIndex)
        val shopCoords = getShopCoordsForStage(stageIndex)

        // マップの大きさに応じた敵の初期座標
        val swordEsX = mapSize / 2
        // With mapSize 12 the sword soldier starts at (6,5).
        val swordEsY = minOf(lastIdx, mapSize / 2 - 1)

        // Two cells from the castle, on the side facing the map centre. With mapSize 12 and a
        // castle at x = 9, lanceEsX = 7.
        val lanceEsX = castleCoords.first - (if (castleCoords.first > mapSize / 2) 1 else -1) * 2
        val lanceEsY = castleCoords.second

        val bowEsX = castleCoords.first
        val bowEsY = castleCoords.second - (if (castleCoords.second > mapSize / 2) 1 else -1) * 2

        // One cell from the shop, toward the map centre.
        val mageEsX = shopCoords.first - (if (shopCoords.first > mapSize / 2) 1 else -1)
        val mageEsY = shopCoords.second

        // The recruitable unit spawns here. With mapSize 12 this is (7,6).
        val bolsEsX = mapSize / 2 + 1
        val bolsEsY = mapSize / 2

        // 帝国軍兵の生成（ステージレベルに応じて成長・強化）
        units.add(UnitCharacter(4, "帝国剣兵", false, "ソルジャー", l, 0, 18 + l, 18 + l, 5 + l, 0, 4 + l, 4 + l, 3 + l, 5, WeaponType.SWORD, "てつのけん", swordEsX.coerceIn(1, lastIdx), swordEsY.coerceIn(1, lastIdx), 1, 1))
        units.add(UnitCharacter(5, "帝国槍兵", false, "ランサー", l, 0, 20 + l, 20 + l, 6 + l, 0, 3 + l, 3 + l, 4 + l, 5, WeaponType.LANCE, "てつのやり", lanceEsX.coerceIn(1, lastIdx), lanceEsY.coerceIn(1, lastIdx), 1, 1))
        units.add(UnitCharacter(6, "帝国弓兵", false, "アーチャー", l, 0, 17 + l, 17 + l, 5 + l, 0, 5 + l, 5 + l, 2 + l, 5, WeaponType.BOW, "てつのゆみ", bowEsX.coerceIn(1, lastIdx), bowEsY.coerceIn(1, lastIdx), 2, 2))
        units.add(UnitCharacter(12, "帝国魔道士", false, "魔道士", l, 0, 15 + l, 15 + l, 1 + l, 6 + l, 5 + l, 5 + l, 3 + l, 5, WeaponType.MAGIC, "エルファイアー", mageEsX.coerceIn(1, lastIdx), mageEsY.coerceIn(1, lastIdx), 1, 2))

        // 説得で仲間にできる敵ユニットの出現設定
        val summonRecruitName = when(currentStage) {
            1 -> "アネット"
            2 -> "アレン"
            3 -> "ボルス"
            4 -> "シルフ"
            5 -> "ルナ"
            6 -> "セレーネ"
            7 -> "アネット"
            8 -> "アレン"
            9 -> "ボルス"
            10 -> "シルフ"
            else -> ""
        }
        // Skip the spawn if that unit is already an ally, was recruited before, or has died.
        if (summonRecruitName.isNotEmpty() && !carriedHeroes.containsKey(summonRecruitName) && !recruitedUnitNames.contains(summonRecruitName) && !deadUnitNames.contains(summonRecruitName)) {
            val recruitTemplate = allyTemplates.find { it.name == summonRecruitName }
            if (recruitTemplate != null) {
                val talker = when(summonRecruitName) {
                    "アネット" -> "リュカ"
                    "アレン" -> "マリア"
                    "ボルス" -> "カイン"
                    "シルフ" -> "レオ"
                    "ルナ" -> "リン"
                    "セレーネ" -> "アネット"
                    else -> "リュカ"
                }
                // Same template as the ally version, but scaled by stage and hostile. Only its
                // talker can recruit it.
                units.add(recruitTemplate.copy(
                    className = recruitTemplate.className,
                    level = l,
                    maxHp = recruitTemplate.maxHp + l,
                    hp = recruitTemplate.maxHp + l,
                    str = recruitTemplate.str + l,
                    skill = recruitTemplate.skill + l,
                    speed = recruitTemplate.speed + l,
                    def = recruitTemplate.def + l,
                    isAlly = false,
                    hasActed = false,
                    isRecruitable = true,
                    talker = talker,
                    mapX = bolsEsX.coerceIn(1, lastIdx),
                    mapY = bolsEsY.coerceIn(1, lastIdx)
                ))
            }
        }

        // ステージごとのボスを生成
        val bossDetails = getBossDetailsForStage(stageIndex)
        val bossName = bossDetails.first
        val bossClass = bossDetails.second
        val bossWepType = bossDetails.third
        val bossWepName = when(bossWepType) {
            // The stage 20 sword boss gets a unique blade.
            WeaponType.SWORD -> if (stageIndex == 20) "魔剣アロンダイト" else "はがねのけん"
            WeaponType.LANCE -> "はがねのやり"
            WeaponType.BOW -> "はがねのゆみ"
            WeaponType.MAGIC -> "トロン"
            else -> "はがねのやり"
        }
        // Bow bosses use range 2 for both range arguments. All other bosses use 1.
        val bossRange = if (bossWepType == WeaponType.BOW) 2 else 1
        // The boss stands on the castle cell without clamping. It is two levels above the stage,
        // with HP 28 + 2l, e.g. 34 on stage 3.
        units.add(UnitCharacter(7, bossName, false, bossClass, l + 2, 0,
            28 + l * 2, 28 + l * 2, 9 + l, if (bossWepType == WeaponType.MAGIC) 8 + l else 0,
            5 + l, 2 + l, 8 + l, 4, bossWepType, bossWepName,
            castleCoords.first, castleCoords.second, bossRange, bossRange))

        // The cursor starts on リュカ's base cell.
        cursorX = 2
        cursorY = 2
    }

    // グリッド描画の位置と大きさ
    private var cellSize: Float = 0f
    private var mapLeft: Float = 0f
    private var mapTop: Float = 0f

    // マップと表示範囲のマス数
    private var mapSize = 12
    private var viewportSize = 12

}
